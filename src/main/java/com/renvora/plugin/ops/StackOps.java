/*
 * Keeps named stacks of strings in one static ConcurrentHashMap shared by every caller in the
 * process. A stack must be created before the other methods can act on it. For a null, empty or
 * unknown name they return a neutral value instead of throwing: false, null, -1, true from
 * isEmpty, or "[]". Each java.util.Stack synchronizes its own methods, and the map handles
 * concurrent creation and removal.
 */
package com.renvora.plugin.ops;

import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;


import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;

/**
 * 栈相关操作大类
 */
public final class StackOps {
    private StackOps() {}
    public static final StackOps INSTANCE = new StackOps();

    /** 创建栈 */
    public boolean create(@Nullable String stackName) {
        // Also returns true when the name already exists; putIfAbsent keeps the existing stack and
        // its contents.
        if (stackName == null || stackName.isEmpty()) return false;
        try {
            stacks.putIfAbsent(stackName, new Stack<>());
            return true;
        }
        catch (Exception ignore) { return false; }
    }

    /** 移除指定栈 */
    public boolean remove(@Nullable String stackName) {
        if (stackName == null || stackName.isEmpty()) return false;
        try {
            // True only when a stack with this name was present and has now been removed.
            return stacks.remove(stackName) != null;
        }
        catch (Exception ignore) { return false; }
    }

    /**
     * 清空指定栈
     * @param stackName 栈名称
     */
    public boolean clear(@Nullable String stackName) {
        if (stackName == null || stackName.isEmpty()) return false;
        Stack<String> current = stacks.get(stackName);
        if (current == null) return false;
        boolean result = false;
        try {
            // Clears in place, so the name stays registered and later pushes still work.
            current.clear();
            result = true;
        }
        catch (Exception ignore) {}
        return result;
    }

    /**
     * 将元素压入指定栈
     * @param stackName 栈名称
     * @param value     元素
     */
    public boolean push(@Nullable String stackName, @Nullable String value) {
        if (stackName == null || stackName.isEmpty()) return false;
        Stack<String> current = stacks.get(stackName);
        if (current == null) return false;
        boolean result = false;
        try {
            // A null value is stored as an empty string, so a pushed item never comes back as
            // null. A null from pop or peek therefore means there is no stack or it is empty.
            current.push(value == null ? "" : value);
            result = true;
        }
        catch (Exception ignore) {}
        return result;
    }

    /**
     * 从指定栈中弹出元素
     * @param stackName 栈名称
     * @return          被弹出的元素 或 null
     */
    @Nullable
    public String pop(@Nullable String stackName) {
        if (stackName == null || stackName.isEmpty()) return null;
        Stack<String> current = stacks.get(stackName);
        if (current == null) return null;
        String result = null;
        try {
            // The emptiness test and the pop are separate synchronized calls, so another thread
            // may empty the stack in between. pop then throws EmptyStackException, which the catch
            // turns into null.
            if (!current.isEmpty()) result = current.pop();
        }
        catch (Exception ignore) {}
        return result;
    }

    /**
     * 查看指定栈中栈顶元素
     * @param stackName 栈名称
     * @return          栈顶元素 或 null
     */
    @Nullable
    public String peek(@Nullable String stackName) {
        if (stackName == null || stackName.isEmpty()) return null;
        Stack<String> current = stacks.get(stackName);
        if (current == null) return null;
        String result = null;
        try {
            if (!current.isEmpty()) result = current.peek();
        }
        catch (Exception ignore) {}
        return result;
    }

    /**
     * 获取指定栈中元素个数
     * @param stackName 栈名称
     * @return          元素个数
     */
    public int size(@Nullable String stackName) {
        // -1 marks a missing stack, which keeps it apart from an existing empty stack of size 0.
        if (stackName == null || stackName.isEmpty()) return -1;
        Stack<String> current = stacks.get(stackName);
        if (current == null) return -1;
        int result = -1;
        try {
            result = current.size();
        }
        catch (Exception ignore) {}
        return result;
    }

    /**
     * 判断指定栈是否为空
     * @param stackName 栈名称
     * @return          是否为空
     */
    public boolean isEmpty(@Nullable String stackName) {
        // A missing or unknown name counts as empty.
        if (stackName == null || stackName.isEmpty()) return true;
        Stack<String> current = stacks.get(stackName);
        if (current == null) return true;
        boolean result = true;
        try {
            result = current.isEmpty();
        }
        catch (Exception ignore) {}
        return result;
    }

    /**
     * 将指定栈中元素转换为 JSON Array 并返回
     * @param stackName 栈名称
     * @return          JSON Array Text
     */
    @NotNull
    public String toJsonArray(@Nullable String stackName) {
        // A missing stack gives "[]", the same text as an existing empty stack.
        String result = "[]";
        if (stackName == null || stackName.isEmpty()) return result;
        Stack<String> current = stacks.get(stackName);
        if (current == null) return result;
        try {
            JSONArray array = new JSONArray();
            // Iteration runs bottom to top: pushing "a" then "b" gives ["a","b"], the reverse of
            // pop order. It holds the stack's lock, so no push, pop or clear runs meanwhile.
            synchronized (current) {
                for (String item : current) array.put(item);
            }
            result = array.toString();
        }
        catch (Exception ignore) {}
        return result;
    }

    /** 栈缓存 映射表 */
    private static final ConcurrentHashMap<String, Stack<String>> stacks = new ConcurrentHashMap<>();
}
