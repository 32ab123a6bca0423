/*
 * Reports which kinds of heartbeat are due for a tag at the current moment. It asks a storage
 * object, reached through a provider, whether an SDK heartbeat for the tag and a global heartbeat
 * should be recorded, and folds the two answers into one of four results. The context-based
 * constructor builds that provider from the context and also creates a small executor. The static
 * b() builds the component definition, listing Context and the e_2 set as dependencies.
 */
package com.google.firebase.m;

import android.content.Context;

import com.google.firebase.components.q;
import com.google.firebase.components.w;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f_2 {
    private static final ThreadFactory c = c_2.a();
    private final Executor b;
    private com.google.firebase.n.b_2<g_2> a_4;

    d_2(Context context, Set<e_2> set) {
        // The pool keeps no idle core threads and runs at most one thread, which ends after 30
        // seconds without work; extra tasks wait in an unbounded queue.
        this(new w(com.google.firebase.m.a.a(context)), set, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), c));
    }

    // Creates the instance from the component container.
    static f_2 access$000(com.google.firebase.components.e_2 container) {
        return new d_2(container.a(Context.class), container.b(e_2.class));
    }

    static g_2 access$100(Context context) {
        return g_2.a(context);
    }

    static Thread access$200(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }

    d_2(com.google.firebase.n.b_2<g_2> storageProvider, Set<e_2> heartBeatConsumers, Executor executor) {
        this.a_4 = storageProvider;
        this.b = executor;
    }

    @Override
    public f_2.a a(String heartBeatTag) {
        long millis = System.currentTimeMillis();
        // Both checks use the same millis so they judge one instant, and each call goes through
        // get() on the provider.
        boolean sdkHeartBeat = this.a_4.get().d(heartBeatTag, millis);
        boolean globalHeartBeat = this.a_4.get().c(millis);
        // Order matters: both true must be tested first, or a true/true pair would fall into
        // GLOBAL. For example, sdk true and global false gives SDK.
        if (sdkHeartBeat && globalHeartBeat) {
            return f_2.a.COMBINED;
        }
        if (globalHeartBeat) {
            return f_2.a.GLOBAL;
        }
        if (sdkHeartBeat) {
            return f_2.a.SDK;
        }
        return f_2.a.NONE;
    }

    public static com.google.firebase.components.d_2<f_2> b() {
        com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(f_2.class);
        builder.b(q.i(Context.class));
        builder.b(q.j(e_2.class));
        builder.e(b_2.b());
        return builder.c();
    }
}
