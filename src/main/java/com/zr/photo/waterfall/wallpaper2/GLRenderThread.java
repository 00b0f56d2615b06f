/*
 * Drives an OpenGL renderer on its own thread. Public methods called from other threads change
 * flags under the monitor lock and call notifyAll. renderLoop waits on that lock until four things
 * hold: a surface exists, the thread is not paused, it owns EGL, and the size is positive. It then
 * copies the frame size out of the lock and, outside it, creates the EGL surface when needed,
 * calls onSurfaceCreated, onSurfaceChanged and onDrawFrame, and swaps buffers. Pausing or losing
 * the surface destroys the EGL surface and gives up ownership, and regaining both repeats the
 * create and change callbacks.
 */
package com.zr.photo.waterfall.wallpaper2;

import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class GLRenderThread extends Thread {
    private GLWallpaperService.GLRenderer renderer;
    private EglHelper eglHelper;
    private EglConfigChooser configChooser;
    private EglContextFactory contextFactory;
    private EglWindowSurfaceFactory surfaceFactory;
    private GLWrapper glWrapper;
    private boolean hasSurface;
    private boolean eglOwned;
    private boolean surfaceReleased;
    /**
     * When set, the next pass skips drawing and drains the event queue instead.
     */
    private boolean releaseRequested;
    private boolean paused;
    private boolean needRender;
    private boolean sizeChanged;
    private int width;
    private int height;

    /** 渲染模式：1 为持续渲染，0 为按需渲染 */
    private int renderMode;
    /**
     * Queued runnables are guarded by this thread object's own lock, not by monitor.
     */
    private ArrayList<Runnable> eventQueue;
    public boolean exitRequested;

    /**
     * Lock and wait/notify object for the state flags; every setter changes them only while
     * holding it.
     */
    private final OwnershipMonitor monitor;
    public SurfaceHolder surfaceHolder;

    /**
     * EGL 所有权管理器。
     *
     * <p>线程先调用 {@link #tryAcquire} 获取所有权，
     * 不再需要时调用 {@link #releaseOwnership} 释放。</p>
     */
    private class OwnershipMonitor {
        /**
         * Clears ownership only if the given thread holds it, but wakes waiters either way.
         */
        public synchronized void releaseOwnership(GLRenderThread thread) {
            if (GLRenderThread.this.owner == thread) {
                GLRenderThread.this.owner = null;
            }
            notifyAll();
        }

        /**
         * Setting exitRequested here lets callers blocked in surfaceDestroyed stop waiting once
         * the thread is gone.
         */
        public synchronized void markExited(GLRenderThread thread) {
            thread.exitRequested = true;
            if (GLRenderThread.this.owner == thread) {
                GLRenderThread.this.owner = null;
            }
            notifyAll();
        }

        /**
         * Re-entrant and non-blocking: succeeds when nobody or the same thread owns EGL, otherwise
         * returns false.
         */
        public synchronized boolean tryAcquire(GLRenderThread thread) {
            if (GLRenderThread.this.owner == thread || GLRenderThread.this.owner == null) {
                GLRenderThread.this.owner = thread;
                notifyAll();
                return true;
            }
            return false;
        }
    }

    /** 当前持有 EGL 所有权的线程 */
    private GLRenderThread owner;

    /**
     * Starts in continuous mode with zero size, so the loop waits for setSize; sizeChanged and
     * needRender start true so the first frame builds the surface.
     */
    GLRenderThread(GLWallpaperService.GLRenderer renderer,
                   EglConfigChooser configChooser,
                   EglContextFactory contextFactory,
                   EglWindowSurfaceFactory surfaceFactory,
                   GLWrapper wrapper) {
        super();
        monitor = new OwnershipMonitor();
        width = 0;
        height = 0;
        sizeChanged = true;
        needRender = true;
        renderMode = 1;
        eventQueue = new ArrayList<>();
        this.renderer = renderer;
        this.configChooser = configChooser;
        this.contextFactory = contextFactory;
        this.surfaceFactory = surfaceFactory;
        glWrapper = wrapper;
    }

    // ── 事件队列 ──────────────────────────

    private Runnable takeEvent() {
        // Removes from the front, so events run in the order queued; null means the queue is
        // empty.
        synchronized (this) {
            if (eventQueue.size() > 0) {
                return eventQueue.remove(0);
            }
            return null;
        }
    }

    // ── 核心渲染循环 ──────────────────────────

    private void renderLoop() throws InterruptedException {
        eglHelper = new EglHelper(configChooser, contextFactory, surfaceFactory, glWrapper);
        GL10 gl = null;
        // Both start true so the first drawn frame calls onSurfaceCreated and onSurfaceChanged
        // before onDrawFrame.
        boolean pendingSurfaceCreated = true;
        boolean pendingSurfaceChanged = true;

        try {
            outer:
            while (!shouldExit()) {
                boolean eglAcquired;
                boolean createSurface;
                boolean runEvents;
                int drawW;
                int drawH;

                // ── 同步块：等待可绘制状态并记录本帧参数 ──
                synchronized (monitor) {
                    eglAcquired = false;
                    while (true) {
                        // 暂停时释放 EGL 资源
                        if (paused) {
                            // releaseEgl does nothing once eglOwned is false, so calling it on
                            // every pass while paused costs nothing after the first.
                            releaseEgl();
                        }
                        if (!hasSurface) {
                            // Runs once per surface loss; setting surfaceReleased and notifying
                            // unblocks a caller waiting in surfaceDestroyed.
                            if (!surfaceReleased) {
                                releaseEgl();
                                surfaceReleased = true;
                                monitor.notifyAll();
                            }
                        } else if (!paused && !eglOwned && monitor.tryAcquire(this)) {
                            // 有 surface、未暂停但没有 egl → 获取所有权
                            eglOwned = true;
                            // start runs before createSurface below; eglAcquired forces a new
                            // surface and onSurfaceCreated on this pass.
                            eglHelper.start();
                            needRender = true;
                            eglAcquired = true;
                        }

                        // 退出检查
                        if (exitRequested) {
                            // Returning inside the lock still runs the finally block, which
                            // releases EGL.
                            return;
                        }

                        if (releaseRequested) {
                            releaseRequested = false;
                            // Zero sizes and runEvents send this pass to the event queue instead
                            // of drawing.
                            runEvents = true;
                            createSurface = false;
                            drawW = 0;
                            drawH = 0;
                            break;
                        }

                        // 绘制条件不满足时等待；模式 1 不需要 needRender
                        if (paused || !hasSurface || !eglOwned || width <= 0 || height <= 0
                                || !needRender && renderMode != 1) {
                            // In mode 0, only needRender lets a pass through; onResume and
                            // acquiring EGL set it. In mode 1, a pass draws whenever the other
                            // conditions hold.
                            monitor.wait();
                            continue;
                        }

                        // Example: after setSize(1080, 1920), sizeChanged is true, so this pass
                        // recreates the surface at 1080 by 1920 and clears the flag.
                        createSurface = sizeChanged;
                        drawW = width;
                        drawH = height;
                        sizeChanged = false;
                        needRender = false;
                        runEvents = false;

                        // surface 重新获得后需要重建
                        if (hasSurface && surfaceReleased) {
                            // The surface came back after being released, so reset the flag for
                            // the next loss and force a new EGL surface.
                            surfaceReleased = false;
                            monitor.notifyAll();
                            createSurface = true;
                        }
                        break;
                    }
                } // ── 同步块结束 ──

                // 处理事件队列
                if (runEvents) {
                    // Runs events until the queue is empty, then resumes the outer loop; if exit
                    // is requested mid-drain, the method returns.
                    do {
                        Runnable event = takeEvent();
                        if (event == null) {
                            continue outer;
                        }
                        event.run();
                    } while (!shouldExit());
                    return;
                }

                if (eglAcquired) {
                    // After reacquiring EGL, the surface is rebuilt and the renderer sees
                    // onSurfaceCreated again.
                    pendingSurfaceCreated = true;
                    createSurface = true;
                }

                // 创建 surface
                if (createSurface) {
                    gl = (GL10) eglHelper.createSurface(surfaceHolder);
                    // Every new surface is followed by onSurfaceChanged with the size copied under
                    // the lock.
                    pendingSurfaceChanged = true;
                }

                // onSurfaceCreated
                if (pendingSurfaceCreated) {
                    renderer.onSurfaceCreated(gl, eglHelper.eglConfig);
                    pendingSurfaceCreated = false;
                }

                // onSurfaceChanged
                if (pendingSurfaceChanged) {
                    renderer.onSurfaceChanged(gl, drawW, drawH);
                    pendingSurfaceChanged = false;
                }

                // 绘制
                if (drawW > 0 && drawH > 0) {
                    // swap presents the drawn frame. The 10 ms sleep spaces out passes in
                    // continuous mode, and an interrupt during it ends run quietly.
                    renderer.onDrawFrame(gl);
                    eglHelper.swap();
                    // 控制帧率
                    Thread.sleep(10L);
                }
            }
        } finally {
            // releaseEgl expects the monitor lock, so cleanup takes it too.
            synchronized (monitor) {
                releaseEgl();
                eglHelper.finish();
            }
        }
    }

    private boolean shouldExit() {
        synchronized (monitor) {
            return exitRequested;
        }
    }

    /** 销毁 EGL surface 并交还所有权。需在持有 monitor 锁时调用。 */
    private void releaseEgl() {
        if (eglOwned) {
            eglOwned = false;
            eglHelper.destroySurface();
            monitor.releaseOwnership(this);
        }
    }

    // ── 公共 API ──────────────────────────

    public void onPause() {
        synchronized (monitor) {
            paused = true;
            monitor.notifyAll();
        }
    }

    /**
     * 设置渲染模式。
     *
     * @param mode 1（持续渲染）或 0（按需渲染）
     * @throws IllegalArgumentException 如果 mode 超出范围
     */
    public void setRenderMode(int mode) {
        // Values other than 0 and 1 are rejected before any shared state changes.
        if (mode < 0 || mode > 1) {
            throw new IllegalArgumentException("renderMode");
        }
        synchronized (monitor) {
            this.renderMode = mode;
            // Only switching to continuous mode needs a wake-up.
            if (mode == 1) {
                monitor.notifyAll();
            }
        }
    }

    public void setSize(int w, int h) {
        synchronized (monitor) {
            this.width = w;
            this.height = h;
            // needRender is not set here, so in mode 0 a resize waits for the next requested
            // frame.
            sizeChanged = true;
            monitor.notifyAll();
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is set before hasSurface becomes true, so the loop finds it when it creates
        // the surface.
        surfaceHolder = holder;
        synchronized (monitor) {
            hasSurface = true;
            monitor.notifyAll();
        }
    }

    public void onResume() {
        synchronized (monitor) {
            paused = false;
            // needRender makes a mode 0 thread draw one frame after resuming.
            needRender = true;
            monitor.notifyAll();
        }
    }

    /**
     * 通知渲染线程退出并等待其终止。
     */
    public void requestExitAndWait() {
        synchronized (monitor) {
            exitRequested = true;
            monitor.notifyAll();
        }
        try {
            // Blocks until run has finished its cleanup; an interrupt restores the flag and stops
            // waiting.
            join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public void surfaceDestroyed() {
        synchronized (monitor) {
            hasSurface = false;
            monitor.notifyAll();
            // 等待渲染线程释放 surface。
            while (!surfaceReleased && isAlive() && !exitRequested) {
                try {
                    monitor.wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    // ── run() ──────────────────────────

    @Override
    public void run() {
        setName("GLThread " + getId());
        try {
            renderLoop();
        } catch (InterruptedException ex) {
            // 被中断时直接结束
        } finally {
            // Runs on every exit path, so waiters wake and ownership is freed.
            monitor.markExited(this);
        }
    }
}
