/*
 * Gathers the Netty 4 and related framework class names, method names and parameter type lists
 * used to pick instrumentation points, plus reflective getter-chain strings, HTTP header names,
 * schemes and default ports. Each parameter list holds fully qualified type names in declaration
 * order and is wrapped unmodifiable, so the shared static lists reject changes. Class names are
 * kept as plain strings, so none of these types has to be loadable when this class initializes.
 * Protected members reach only this package and subclasses, while public ones are visible outside
 * the package.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NettyV4Constants {
    //Classes Constants
    protected static final String CHANNEL_ID_CLASS = "io.netty.channel.ChannelId";
    protected static final String CHANNEL_HANDLER_CONTEXT_CLASS = "io.netty.channel.ChannelHandlerContext";
    protected static final String CHANNEL_PROMISE_CLASS = "io.netty.channel.ChannelPromise";
    protected static final String OBJECT_CLASS = "java.lang.Object";
    protected static final String SOCKET_ADDRESS_CLASS = "java.net.SocketAddress";
    protected static final String HTTP_REQUEST = "io.netty.handler.codec.http.HttpRequest";
    protected static final String HTTP_RESPONSE = "io.netty.handler.codec.http.HttpResponse";
    public static final String THIS = "this";


    protected static final String FULL_HTTP_RESPONSE = "io.netty.handler.codec.http.FullHttpResponse";

    //SimpleChannelInboundHandler class constants
    public static final String CHANNEL_READ_METHOD = "channelRead";
    public static final String SIMPLE_CHANNEL_INBOUND_HANDLER_CLASS = "io.netty.channel.SimpleChannelInboundHandler";
    /**
     * Matches channelRead(ChannelHandlerContext, Object); the list order follows the method's
     * parameter order.
     */
    protected static final List<String> CHANNEL_READ_METHOD_PARAMS =
            Collections.unmodifiableList(Arrays.asList(CHANNEL_HANDLER_CONTEXT_CLASS, OBJECT_CLASS));

    //channelInactive method constants
    public static final String CHANNEL_INACTIVE_METHOD = "channelInactive";
    /**
     * A one-element list, for channelInactive(ChannelHandlerContext).
     */
    protected static final List<String> CHANNEL_INACTIVE_METHOD_PARAMS =
            Collections.unmodifiableList(Arrays.asList(CHANNEL_HANDLER_CONTEXT_CLASS));

    //KTorNettyHttp1Handler class constants
    public static final String HANDLE_REQUEST_METHOD="handleRequest";
    public static final String KTOR_NETTY_HTTP_1_HANDLER_CLASS="io.ktor.server.netty.http1.NettyHttp1Handler";
    /**
     * Unlike the other parameter lists this one is public, so code outside the package can match
     * handleRequest(ChannelHandlerContext, HttpRequest).
     */
    public static final List<String> HANDLE_REQUEST_ENTRY_PARAMS =
            Collections.unmodifiableList(Arrays.asList(CHANNEL_HANDLER_CONTEXT_CLASS, HTTP_REQUEST));

    //AbstractChannelHandlerContext class constants
    protected static final String INVOKE_WRITE_0_METHOD = "invokeWrite0";
    protected static final String ABSTRACT_CHANNEL_HANDLER_CONTEXT_CLASS = "io.netty.channel.AbstractChannelHandlerContext";
    protected static final List<String> INVOKE_WRITE_0_METHOD_PARAMS =
            Collections.unmodifiableList(Arrays.asList(OBJECT_CLASS,CHANNEL_PROMISE_CLASS));

    //ChannelInboundHandlerAdapter class constants
    protected static final String EXCEPTION_CAUGHT_METHOD = "exceptionCaught";
    protected static final String CHANNEL_INBOUND_HANDLER_ADAPTER_CLASS = "io.netty.channel.ChannelInboundHandlerAdapter";
    /**
     * Throwable is written out inline because it has no constant of its own.
     */
    protected static final List<String> EXCEPTION_CAUGHT_METHOD_PARAMS =
            Collections.unmodifiableList(Arrays.asList(CHANNEL_HANDLER_CONTEXT_CLASS,"java.lang.Throwable"));

    //AbstractNioUnsafe class constants
    protected static final String ABSTRACT_NIO_UNSAFE_CLASS = "io.netty.channel.nio.AbstractNioChannel$AbstractNioUnsafe";
    protected static final String FULFILL_CONNECT_PROMISE_METHOD = "fulfillConnectPromise";
    /**
     * The primitive boolean is named by its keyword, which is how a primitive parameter type name
     * is written.
     */
    protected static final List<String> FULFILL_CONNECT_PROMISE_PARAMS =
            Collections.unmodifiableList(Arrays.asList(CHANNEL_PROMISE_CLASS, "boolean"));

    //Bootstrap class constants
    protected static final String BOOTSTRAP_CLASS = "io.netty.bootstrap.Bootstrap";
    /**
     * doConnect has no parameter list here, unlike doConnect0.
     */
    protected static final String DO_CONNECT_METHOD = "doConnect";
    protected static final String DO_CONNECT_0_METHOD = "doConnect0";
    /**
     * SocketAddress appears twice, once for each address argument of doConnect0, so the list holds
     * five entries.
     */
    protected static final List<String> DO_CONNECT_0_METHOD_PARAMS =
            Collections.unmodifiableList(
                    Arrays.asList("io.netty.channel.ChannelFuture", "io.netty.channel.Channel",
                            SOCKET_ADDRESS_CLASS, SOCKET_ADDRESS_CLASS, CHANNEL_PROMISE_CLASS));
    protected static final String DO_RESOLVE_AND_CONNECT_0_METHOD = "doResolveAndConnect0";
    protected static final List<String> DO_RESOLVE_AND_CONNECT_0_METHOD_PARAMS =
            Collections.unmodifiableList(
                    Arrays.asList("io.netty.channel.Channel", SOCKET_ADDRESS_CLASS, SOCKET_ADDRESS_CLASS,
                            CHANNEL_PROMISE_CLASS));
    protected static final String DO_RESOLVE_AND_CONNECT_METHOD = "doResolveAndConnect";
    /**
     * doResolveAndConnect takes only the two addresses, while the 0 variant also takes the channel
     * and the promise.
     */
    protected static final List<String> DO_RESOLVE_AND_CONNECT_METHOD_PARAMS =
            Collections.unmodifiableList(Arrays.asList(SOCKET_ADDRESS_CLASS, SOCKET_ADDRESS_CLASS));

    //DefaultChannelPipeline$HeadContext class constants
    protected static final String HEAD_CONTEXT_WRITE_METHOD = "write";
    /**
     * The $ marks a nested class in its binary name, the form Class.forName expects; the
     * AbstractNioUnsafe name above uses the same form.
     */
    protected static final String HEAD_CONTEXT_CLASS = "io.netty.channel.DefaultChannelPipeline$HeadContext";
    protected static final List<String> HEAD_CONTEXT_WRITE_PARAMS =
            Collections.unmodifiableList(Arrays.asList(CHANNEL_HANDLER_CONTEXT_CLASS, OBJECT_CLASS, CHANNEL_PROMISE_CLASS));

    //DefaultChannelPipeline class constants
    protected static final String DEFAULT_CHANNEL_PIPELINE_CLASS="io.netty.channel.DefaultChannelPipeline";

    //NioEventLoop class constants
    protected static final String NIO_EVENT_LOOP_CLASS="io.netty.channel.nio.NioEventLoop";
    /**
     * Has the same value as HEAD_CONTEXT_WRITE_METHOD and is kept separately for the event loop
     * section.
     */
    protected static final String WRITE_METHOD = "write";
    protected static final String PROCESS_SELECTED_KEY_METHOD = "processSelectedKey";
    protected static final String SELECTION_KEY_CLASS = "java.nio.channels.SelectionKey";
    protected static final String ABSTRACT_NIO_CHANNEL_CLASS ="io.netty.channel.nio.AbstractNioChannel";
    protected static final List<String> PROCESS_SELECTED_KEY_PARAMS =
            Collections.unmodifiableList(Arrays.asList(SELECTION_KEY_CLASS, ABSTRACT_NIO_CHANNEL_CLASS));


    //FullHttpResponse class constants
    protected static final String CHANNEL_METHOD="channel";
    protected static final String CONTENT_LENGTH = "Content-Length";
    protected static final String CODE_FIELD = "code";


    // DefaultHttpMethod class constants
    protected static final String HTTP_METHOD_NAME = "name";
    protected static final String COOKIE_KEY = "Cookie";
    /**
     * A getter chain written as one dotted string, which calls headers() and then names() on the
     * result.
     */
    public static final String HEADER_NAMES_GETTER_CHAIN = "headers().names()";
    /**
     * Unlike the names chain, this one ends without parentheses after getAll, so it is not a
     * complete call on its own.
     */
    protected static final String HEADER_VALUES_GETTER_CHAIN = "headers().getAll";

    //DefaultChannelHandlerContext class constants
    protected static final String PIPELINE_METHOD= "pipeline";

    //SslHandler class constants
    protected static final String SSL_HANDLER_CLASS="io.netty.handler.ssl.SslHandler";
    protected static final String SSL_HANDLER_GET_METHOD="get";

    //DefaultHttpHeaders class constants
    public static final String HEADERS_METHOD="headers";
    protected static final String SET_HEADER_METHOD="set";
    public static final String GET_ALL_METHOD = "getAll";
    public static final String GET_HEADERS_METHOD = "getHeaders";
    public static final String NAMES_METHOD = "names";

    //DefaultHttpRequestHeader class constants
    protected static final String HTTP_SCHEME = "http";
    protected static final String HTTPS_SCHEME = "https";
    /**
     * The standard HTTP and HTTPS ports, boxed as Integer.
     */
    protected static final Integer DEFAULT_HTTP_PORT = 80;
    protected static final Integer DEFAULT_HTTPS_PORT = 443;


    // DefaultHttpRequest class constants
    protected static final String HTTP_METHOD = "method";
    protected static final String STATUS_METHOD = "status";
    protected static final String URI_METHOD = "uri";
    /**
     * Each of method, uri and status also has a get-prefixed name here, giving two accessor names
     * for the same value.
     */
    protected static final String GET_HTTP_METHOD = "getMethod";
    protected static final String GET_URI_METHOD = "getUri";
    protected static final String GET_STATUS_METHOD = "getStatus";

    //NioSocketChannel class constants
    protected static final String LOCAL_ADDRESS_METHOD= "localAddress";
    protected static final String REMOTE_ADDRESS_METHOD = "remoteAddress";
    /**
     * These chains go through a holder field rather than the public getters of the address object.
     */
    protected static final String GET_HOST_ADDRESS_GETTER_CHAIN = "holder.addr.getHostAddress()";
    protected static final String GET_PORT_GETTER_CHAIN="holder.getPort()";

    //PlayRequestHandler
    protected static final String NETTY_PLAY_REQUEST_HANDLER_CLASS="play.core.server.netty.PlayRequestHandler";
    /**
     * <init> is the JVM's internal name for a constructor.
     */
    protected static final String INIT_METHOD="<init>";

    //RoutingInBoundHandler
    public static final String MICRONAUT_ROUTING_INBOUND_HANDLER_CLASS="io.micronaut.http.server.netty.RoutingInBoundHandler";
    protected static final String MICRONAUT_HTTP_REQUEST="io.micronaut.http.HttpRequest";

    //NettyAsyncResponses
    protected static final String NING_NETTY_ASYNC_HTTP_PROVIDER_CLASS="com.ning.http.client.providers.netty.NettyAsyncHttpProvider";

    // SourceHandler
    protected static final String WSO2_SOURCE_HANDLER_CLASS_NAME = "org.wso2.transport.http.netty.contractimpl.listener." +
            "SourceHandler";

    public static final String VERTX_HANDLER_CLASSNAME = "io.vertx.core.net.impl.VertxHandler";

}
