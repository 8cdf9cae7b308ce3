/*
 * Stand-in for the native engine's side of the calls: what the shadows of GAMELib and JXLSDKMgr
 * receive is kept here in order, and GetRequest answers from a queue that a run or a test fills.
 */
package com.dalrovel.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public final class Engine {
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int i) {
            return args[i];
        }

        /** A byte[] argument as the UTF-8 text the engine would read. */
        public String text(int i) {
            return new String((byte[]) args[i], StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                Object a = args[i];
                if (i > 0) s.append(", ");
                if (a instanceof byte[]) {
                    byte[] b = (byte[]) a;
                    s.append(b.length > 256 ? "byte[" + b.length + "]" : "\"" + text(i) + "\"");
                } else {
                    s.append(a);
                }
            }
            return s.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static final Deque<Integer> requests = new ArrayDeque<>();
    /** When set, each call is printed as it comes, except the per-frame ones after their first. */
    public static volatile boolean print = false;

    private Engine() {}

    static synchronized void record(String name, Object... args) {
        Call call = new Call(name, args.clone());
        if (print && (calls.isEmpty() || !isRepeat(call))) {
            System.out.println("engine <- " + call);
        }
        calls.add(call);
    }

    private static boolean isRepeat(Call call) {
        for (int i = calls.size() - 1; i >= Math.max(0, calls.size() - 3); i--) {
            Call last = calls.get(i);
            if (last.name.equals(call.name) && Arrays.deepEquals(last.args, call.args)) return true;
        }
        return false;
    }

    static synchronized int nextRequest() {
        Integer next = requests.poll();
        return next == null ? 0 : next;
    }

    /** Queues the answer of a later GetRequest (1 camera on, 2 camera off). */
    public static synchronized void queueRequest(int request) {
        requests.add(request);
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call c : calls) if (c.name.equals(name)) found.add(c);
        return found;
    }

    public static Call last(String name) {
        List<Call> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Call c : calls()) names.add(c.name);
        return names;
    }

    public static synchronized void reset() {
        calls.clear();
        requests.clear();
    }
}
