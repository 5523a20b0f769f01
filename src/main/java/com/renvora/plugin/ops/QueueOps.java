/*
 * Keeps named in-memory string queues in one static map shared across the process, reached through
 * the INSTANCE singleton. A name must be registered with create before enqueue accepts values. For
 * a null, empty or unknown name, the other methods return a fixed fallback instead of throwing:
 * false, null, true from isEmpty, -1 from size, or "[]" from toJsonArray. enqueue adds at the tail
 * while dequeue and peek read the head, which gives first-in first-out order. Exceptions raised by
 * a queue are caught and turned into the same fallbacks.
 */
package com.renvora.plugin.ops;

import java.util.Deque;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * 内存队列 Ops。基于 ConcurrentLinkedDeque + ConcurrentHashMap，进程内共享，可多线程同时读写。
 */
public final class QueueOps {
    public static final QueueOps INSTANCE = new QueueOps();
    private QueueOps() {}

    private static final ConcurrentHashMap<String, Queue<String>> queues = new ConcurrentHashMap<>();

    /** 创建队列，已存在则保留。 */
    public boolean create(String name) {
        if (name == null || name.isEmpty()) return false;
        try {
            // putIfAbsent leaves an existing queue and its contents untouched, and true is
            // returned whether the queue was new or already there.
            queues.putIfAbsent(name, new ConcurrentLinkedDeque<>());
            return true;
        } catch (Exception e) { return false; }
    }

    /** 入队。 */
    public boolean enqueue(String name, String value) {
        if (name == null || name.isEmpty()) return false;
        Queue<String> q = queues.get(name);
        // Enqueueing does not create the queue: an unknown name returns false until create has
        // run.
        if (q == null) return false;
        try {
            // ConcurrentLinkedDeque rejects null elements, so null is stored as an empty string,
            // and a later dequeue then returns "" rather than null.
            q.offer(value == null ? "" : value);
            return true;
        } catch (Exception e) { return false; }
    }

    /** 出队，空返回 null。 */
    public String dequeue(String name) {
        if (name == null || name.isEmpty()) return null;
        Queue<String> q = queues.get(name);
        if (q == null) return null;
        // poll returns null for an empty queue, so null here means either the queue is empty or
        // there is no such queue.
        try { return q.poll(); } catch (Exception e) { return null; }
    }

    /** 查看队首，不移除。 */
    public String peek(String name) {
        if (name == null || name.isEmpty()) return null;
        Queue<String> q = queues.get(name);
        if (q == null) return null;
        try { return q.peek(); } catch (Exception e) { return null; }
    }

    /** 查看队尾，队列为空返回 null。 */
    public String peekLast(String name) {
        if (name == null || name.isEmpty()) return null;
        Queue<String> q = queues.get(name);
        if (q == null) return null;
        try {
            // create only stores ConcurrentLinkedDeque instances, so the iteration below is reached
            // only for queues of another type.
            if (q instanceof Deque) {
                return ((Deque<String>) q).peekLast();
            }
            // fallback: iterate
            String last = null;
            for (String s : q) {
                last = s;
            }
            return last;
        } catch (Exception e) { return null; }
    }

    /** 是否为空；队列不存在返回 true。 */
    public boolean isEmpty(String name) {
        if (name == null || name.isEmpty()) return true;
        Queue<String> q = queues.get(name);
        if (q == null) return true;
        try { return q.isEmpty(); } catch (Exception e) { return true; }
    }

    /** 当前大小，队列不存在返回 -1。 */
    public int size(String name) {
        if (name == null || name.isEmpty()) return -1;
        Queue<String> q = queues.get(name);
        if (q == null) return -1;
        // size walks the deque, so it takes time linear in the queue length and may be off while
        // other threads write.
        try { return q.size(); } catch (Exception e) { return -1; }
    }

    /** 清空队列。 */
    public boolean clear(String name) {
        if (name == null || name.isEmpty()) return false;
        Queue<String> q = queues.get(name);
        if (q == null) return false;
        try { q.clear(); return true; } catch (Exception e) { return false; }
    }

    /** 删除队列。 */
    public boolean remove(String name) {
        if (name == null || name.isEmpty()) return false;
        // Drops the queue together with its contents; enqueue on the name fails again until create
        // is called.
        try { return queues.remove(name) != null; } catch (Exception e) { return false; }
    }

    /** 以 JSON 格式返回队列全部元素。 */
    public String toJsonArray(String name) {
        if (name == null || name.isEmpty()) return "[]";
        Queue<String> q = queues.get(name);
        if (q == null) return "[]";
        try {
            org.json.JSONArray arr = new org.json.JSONArray();
            // Iteration runs head to tail and does not fail under concurrent writes, which may or
            // may not show up; after enqueuing a then b the result is ["a","b"].
            for (String s : q) {
                arr.put(s);
            }
            return arr.toString();
        } catch (Exception e) { return "[]"; }
    }
}
