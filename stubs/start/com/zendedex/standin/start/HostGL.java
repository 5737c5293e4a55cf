// Stand-in for the device's OpenGL ES surface: under Robolectric GLSurfaceView never calls its renderer, so this
// object plays the GL thread. It implements GL10 and GL11 (glGenTextures hands out ids, glGetError returns 0,
// GL_MAX_TEXTURE_SIZE is 2048, every other call does nothing) and calls GameRenderer's surface callbacks, then
// onDrawFrame on its own thread whenever the renderer asks for a render.
package com.zendedex.standin.start;

import com.valvirel.android.kage.GameRenderer;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class HostGL implements GameRenderer.RenderRequestable {
    private final GameRenderer renderer;
    private final GL10 gl;
    private final AtomicInteger nextTextureId = new AtomicInteger(1);
    private final Object lock = new Object();
    private boolean renderRequested;
    private volatile int framesDrawn;

    public HostGL(GameRenderer renderer) {
        this.renderer = renderer;
        gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class },
            (proxy, method, args) -> {
                switch (method.getName()) {
                case "glGenTextures":
                    if (args[1] instanceof int[]) {
                        int[] ids = (int[]) args[1];
                        for (int i = 0; i < (Integer) args[0]; i++) ids[(Integer) args[2] + i] = nextTextureId.getAndIncrement();
                    } else {
                        IntBuffer ids = (IntBuffer) args[1];
                        for (int i = 0; i < (Integer) args[0]; i++) ids.put(ids.position() + i, nextTextureId.getAndIncrement());
                    }
                    return null;
                case "glGetIntegerv":
                    if ((Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
                        if (args[1] instanceof int[]) ((int[]) args[1])[(Integer) args[2]] = 2048;
                        else ((IntBuffer) args[1]).put(((IntBuffer) args[1]).position(), 2048);
                    }
                    return null;
                default:
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    return null;
                }
            });
    }

    /** Creates the surface at the given size and starts the GL thread. */
    public void start(int width, int height) {
        renderer.setRenderRequestable(this);
        Thread glThread = new Thread(() -> {
            renderer.onSurfaceCreated(gl, null);
            renderer.onSurfaceChanged(gl, width, height);
            while (true) {
                synchronized (lock) {
                    while (!renderRequested) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    renderRequested = false;
                }
                renderer.onDrawFrame(gl);
                framesDrawn++;
            }
        }, "GLThread");
        glThread.setDaemon(true);
        glThread.start();
    }

    @Override
    public void requestRender() {
        synchronized (lock) {
            renderRequested = true;
            lock.notifyAll();
        }
    }

    public int getFramesDrawn() {
        return framesDrawn;
    }
}
