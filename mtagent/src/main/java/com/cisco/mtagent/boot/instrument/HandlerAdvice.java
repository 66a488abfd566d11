package com.cisco.mtagent.boot.instrument;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Byte Buddy advice inlined into each instrumented method: entry and exit call the
 * MethodDispatcher with the handler key bound for that method.
 */
public class HandlerAdvice {

    @Retention(RetentionPolicy.RUNTIME)
    public @interface HandlerKey {
    }

    @Advice.OnMethodEnter
    static void enter(@HandlerKey String key, @Advice.This(optional = true) Object inst, @Advice.AllArguments Object[] args,
            @Advice.Origin("#t") String className, @Advice.Origin("#m") String method, @Advice.Origin("#d") String signature) {

        MethodDispatcher.entry(key, inst, args, className, method, signature);
    }

    /**
     * The exit handler gets the thrown Throwable in place of the return value.
     */
    @Advice.OnMethodExit(onThrowable = Throwable.class)
    static void exit(@HandlerKey String key, @Advice.This(optional = true) Object inst, @Advice.AllArguments Object[] args,
            @Advice.Origin("#t") String className, @Advice.Origin("#m") String method, @Advice.Origin("#d") String signature,
            @Advice.Return(typing = Assigner.Typing.DYNAMIC) Object returnVal, @Advice.Thrown Throwable thrown) {

        MethodDispatcher.exit(key, thrown != null ? thrown : returnVal, inst, args, className, method, signature);
    }
}
