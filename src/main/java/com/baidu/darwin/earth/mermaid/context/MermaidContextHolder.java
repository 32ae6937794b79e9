/*
 * Keeps a user ID per thread in a static ThreadLocal: get returns null until set on that thread,
 * and clear removes it so a reused thread starts empty.
 */
package com.baidu.darwin.earth.mermaid.context;

/**
 * 线程上下文持有者.<br>
 * 用于在当前线程中保存请求的用户ID
 * 
 *
 */
public class MermaidContextHolder {

    private final static ThreadLocal<Long> contextHolder = new ThreadLocal<Long>();

    public static void setContextUserid(Long userid) {
        contextHolder.set(userid);
    }
    
    public static Long getContextUserid() {
        return contextHolder.get();
    }

    public static void clearContextUserid() {
        contextHolder.remove();
    }

}
