package com.belvenix.task;

/**
 * 在线程池中执行的任务
 */
public abstract class NVTask implements Runnable {
}
