package com.telvevel.client.base.client.ftp;

import net.renvatec.client.FtpConnection;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * FTP Client 包装类
 * 持有一个 FtpConnection，并记录正在使用它的线程
 * 注意：queue 并不是真的队列，无调度功能，无法排队，没有优先级区分，只反映 client 的使用情况
 * */
public final class FTPClientHolder {

    /**
     * 正在使用的 FTPClient 对应的线程
     * */
    @NotNull
    private Set<Long> queue = new LinkedHashSet<>();

    @NotNull
    private final FtpConnection client = new FtpConnection();

    @NotNull
    public final FtpConnection getClient() {
        return client;
    }

    /**
     * 标记某个线程开始使用该 FTPClient
     * */
    public final void startJob(long threadId) {
        // The set ignores duplicates, so a second startJob for the same thread still counts once,
        // and a single free then removes it.
        queue.add(threadId);
    }

    /**
     * 释放某个线程对该 FTPClient 的使用
     * */
    public final void free(long threadId) {
        queue.remove(threadId);
    }

    /**
     * 释放所有线程对该 FTPClient 的使用
     * */
    public final void freeAll() {
        queue.clear();
    }

    /**
     * This counts distinct thread ids, not startJob calls.
     */
    public final int getQueueCount() {
        return queue.size();
    }
}
