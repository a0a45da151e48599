/*
 * A GL frame first advances released pages and tile animations, then uploads pending page bitmaps
 * to textures and frees unwanted textures. It draws only while something moves, so when the pages
 * are still, the real views show through a transparent clear. Without a surface, the tick runnable
 * does the same advancing on the main thread until nothing moves. Textures freed on the main
 * thread go through TextureCache's release list, which the next frame deletes. clearPages on pause
 * and onSurfaceCreated both forget every texture, after which the pages need new pictures.
 */
package flipboard.app.flip;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;

import flipboard.toolbox.ScreenUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of a {@link FlipView2}: draws the turning pages on the view's GL surface, which lies on
 * top of the real page views and stays transparent while nothing turns.
 * <p>
 * The page states are kept in {@link #pages} (the container's pages) and {@link #allPages} (the
 * same with the start bookend before and the end bookend after them, so page i is at i + 1). They
 * are shared between the main thread, which changes them inside
 * {@link #beginUpdate}/{@link #endUpdate} or {@link #lock}/{@link #unlock}, and the GL thread, which
 * draws them under the same lock. Without a GL surface (before it is created or while paused)
 * released pages are turned on the main thread instead, so flips still complete.
 */
public class PageManager implements GLSurfaceView.Renderer {

    /** Pages within this angle of 0 or PI lie flat. */
    static final float REST_EPSILON = 0.00005f;
    /**
     * Angle at which a page stands upright; resting pages below it lie on the first half, the
     * others on the second.
     */
    private static final float HALF_ANGLE = (float) (Math.PI / 2);
    /** Runnables waiting for a frame run on the main thread after this time at the latest. */
    private static final int FRAME_TIMEOUT = 100;

    final FlipView2 flipView;
    final boolean vertical;
    /** Background of the bookend pages. */
    final Drawable background;
    /** Arrow the bookend pages show. */
    final Drawable arrow;
    public final GLSurfaceView glView;

    public final List<PageState> pages = new ArrayList<PageState>();
    public final List<PageState> allPages = new ArrayList<PageState>();
    public StartPage startPage;
    public EndPage endPage;
    /** The last tile animation added. */
    public TileAnimation tileAnimation;
    public final TextureCache textureCache = new TextureCache();

    /** Keep drawing the pages after a flip until the new page view has drawn itself. */
    public volatile boolean animationLocked;
    /** Keep drawing the pages while a flip is under way. */
    public volatile boolean needsRedraw;
    /** The view changed its size; the pictures of the pages are out of date. */
    public volatile boolean sizeChanged;
    /** Paused: draw nothing until resumed. */
    public volatile boolean suspended;
    /** Most textures of regular pages kept on the GPU. */
    public int desiredTextures;

    private final List<TileAnimation> animations = new ArrayList<TileAnimation>();
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Only named in the trace of a failed tryBeginUpdate; it is not cleared on unlock, so it names
     * the last owner to take the lock.
     */
    private String lockOwner;
    /**
     * Guarded by its own monitor, not the page lock, because postRunnable adds to it without the
     * page lock and onDrawFrame empties it after releasing that lock.
     */
    private final List<Runnable> afterFrame = new ArrayList<Runnable>();
    /**
     * True from onSurfaceChanged until clearPages; it decides whether frames come from the GL
     * thread or from the main-thread tick.
     */
    private volatile boolean surfaceReady;
    /**
     * At most one tick is queued at a time: only whoever flips this from false to true posts it.
     */
    private final AtomicBoolean tickPosted = new AtomicBoolean();

    private int surfaceWidth;
    private int surfaceHeight;
    private float eyeDistance;
    /**
     * Four vertices of three coordinates and four pairs of texture coordinates, shared by every
     * leaf drawn, which only happens inside onDrawFrame.
     */
    private final FloatBuffer vertices = floatBuffer(12);
    private final FloatBuffer texCoords = floatBuffer(8);

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so a startAnimation during this run can post a new tick.
            tickPosted.set(false);
            if (surfaceReady) {
                // Once a surface exists, the GL thread takes over advancing and the main-thread
                // loop stops here.
                glView.requestRender();
                return;
            }
            boolean more;
            lock.lock();
            try {
                more = advance(SystemClock.uptimeMillis());
            } finally {
                lock.unlock();
            }
            if (more && tickPosted.compareAndSet(false, true)) {
                // Integer division, so the delay rounds down to whole milliseconds.
                ScreenUtil.handler.postDelayed(this, 1000 / PageState.frameRate);
            }
        }
    };

    public PageManager(FlipView2 flipView, boolean vertical, Drawable background, Drawable arrow) {
        this.flipView = flipView;
        this.vertical = vertical;
        this.background = background;
        this.arrow = arrow;
        glView = flipView.glView;
    }

    /** Takes the page lock; {@code owner} says who holds it. */
    public final void lock(String owner) {
        // The lock is reentrant, so one thread may take it again inside its own update, but every
        // lock or beginUpdate needs its own unlock or endUpdate.
        lock.lock();
        lockOwner = owner;
    }

    public final void unlock() {
        lock.unlock();
    }

    /** Takes the page lock to change the pages; {@link #endUpdate} draws the change. */
    public final void beginUpdate(String owner) {
        lock(owner);
    }

    /** Like {@link #beginUpdate}, but gives up at once if the lock is held elsewhere. */
    public final boolean tryBeginUpdate(String owner) {
        if (lock.tryLock()) {
            lockOwner = owner;
            return true;
        }
        ScreenUtil.logTrace("PageManager:" + owner + " waits for " + lockOwner);
        return false;
    }

    public final void endUpdate() {
        lock.unlock();
        // The change becomes visible through the next frame, which takes the lock again to draw
        // it.
        requestRender();
    }

    /** The page state of page {@code index} (-1 is the start bookend), or null if there is none. */
    public final PageState getPage(int index) {
        // Shifted by one for the start bookend: with 3 pages, allPages holds 5, so getPage(-1) is
        // the start bookend and getPage(3) the end one, while getPage(4) or getPage(-2) gives
        // null.
        int i = index + 1;
        return i >= 0 && i < allPages.size() ? allPages.get(i) : null;
    }

    /** The page state of page {@code index}; -1 is the start bookend, the page count the end one. */
    public final PageState pageAt(int index) {
        // No range check: an index outside -1 to the page count throws instead of returning null.
        return allPages.get(index + 1);
    }

    public final void addAnimation(TileAnimation animation) {
        animations.add(animation);
        // Only the most recently added animation is kept here; advance clears the field when that
        // animation finishes.
        tileAnimation = animation;
        startAnimation();
    }

    /**
     * Runs {@code runnable} on the main thread after the next frame has been drawn, or at once when
     * there is no GL surface to draw on.
     */
    public final void postRunnable(final Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // On the surface path the same runnable is queued twice, once after the frame and once by
        // timeout; this flag lets only the first of them run it.
        final AtomicBoolean ran = new AtomicBoolean();
        Runnable once = new Runnable() {
            @Override
            public void run() {
                if (ran.compareAndSet(false, true)) {
                    runnable.run();
                }
            }
        };
        if (surfaceReady) {
            synchronized (afterFrame) {
                afterFrame.add(once);
            }
            glView.requestRender();
            // In case no frame comes (the surface went away meanwhile).
            ScreenUtil.handler.postDelayed(once, FRAME_TIMEOUT);
        } else {
            ScreenUtil.handler.post(once);
        }
    }

    /**
     * Lets go of a page state that leaves the renderer: frees its texture and, with
     * {@code finishFlip}, ends a flip still running on it so the view's count of flips stays right.
     *
     * @param gl the GL context when called on the GL thread, else null
     */
    public final void releasePage(GL10 gl, PageState page, boolean finishFlip) {
        // On the GL thread the name is deleted at once; elsewhere it is queued for deleteReleased
        // at the start of the next frame, since GL calls need the GL thread.
        if (page.hasCacheId) {
            if (gl != null) {
                gl.glDeleteTextures(1, new int[]{page.cacheId}, 0);
            } else {
                textureCache.releaseCacheId(page.cacheId);
            }
            page.hasCacheId = false;
        }
        textureCache.releaseTexture(page);
        if (finishFlip) {
            page.settling = false;
            page.flipping = false;
            // counted is cleared before reporting, so releasing the same page again does not
            // report its flip a second time.
            if (page.counted) {
                page.counted = false;
                flipView.onPageFlipFinished(page);
            }
        }
    }

    /**
     * Forgets all textures, which go away with the GL context when the view pauses. The pages get
     * their pictures again once resumed.
     */
    public final void clearPages() {
        surfaceReady = false;
        suspended = true;
        textureCache.forget();
        for (PageState page : allPages) {
            forgetTexture(page);
            // Fixed pages keep loaded because they keep their bitmap and can upload it again.
            if (!page.fixed) {
                page.loaded = false;
            }
        }
        synchronized (afterFrame) {
            // Runnables dropped here still run through their timeout posting, since postRunnable
            // also posted each one with a delay.
            afterFrame.clear();
        }
    }

    private void forgetTexture(PageState page) {
        page.hasCacheId = false;
        page.hasTexture = false;
        page.textureWidth = 0;
        page.textureHeight = 0;
        if (!page.fixed) {
            page.ready = false;
            page.bitmap = null;
        }
    }

    final void requestRender() {
        glView.requestRender();
    }

    /** Keeps frames coming while pages or tiles move. */
    final void startAnimation() {
        glView.requestRender();
        // Without a surface no frame advances the pages, so a main-thread tick is started unless
        // one is already queued.
        if (!surfaceReady && tickPosted.compareAndSet(false, true)) {
            ScreenUtil.handler.post(tick);
        }
    }

    /**
     * Moves released pages and tile animations on to {@code now}. Called with the lock held.
     *
     * @return whether anything is still moving
     */
    private boolean advance(long now) {
        boolean moving = false;
        for (int i = 0; i < allPages.size(); i++) {
            PageState page = allPages.get(i);
            // step returns true when the page's flip has ended; finishFlip then runs under the
            // same lock.
            if (page.step(now)) {
                page.finishFlip();
            }
            // Only settling counts as moving here, so only settling pages keep the loop going.
            moving |= page.settling;
        }
        // Runs backwards, so removing index i does not skip the animation after it.
        for (int i = animations.size() - 1; i >= 0; i--) {
            if (animations.get(i).advance(now)) {
                TileAnimation done = animations.remove(i);
                if (done == tileAnimation) {
                    tileAnimation = null;
                }
            }
        }
        return moving || !animations.isEmpty();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Taken because the main thread may be changing the pages at this moment.
        lock.lock();
        try {
            // A new context: the texture names of the old one are gone.
            textureCache.forget();
            for (PageState page : allPages) {
                forgetTexture(page);
            }
        } finally {
            lock.unlock();
        }
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        // Bitmaps hold premultiplied alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // MODULATE multiplies the texture by the colour set in drawLeaf, which is how light
        // darkens a turning leaf.
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Fully transparent clear: wherever no leaf is drawn, the real page views below the
        // surface show.
        gl.glClearColor(0, 0, 0, 0);
        // Every page has lost its texture, so the view is asked for fresh pictures.
        flipView.scheduleRefresh();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        gl.glViewport(0, 0, width, height);
        // A perspective in which the plane at eyeDistance shows exactly width x height pixels.
        eyeDistance = 2f * Math.max(width, height);
        float near = eyeDistance / 2f;
        float scale = near / eyeDistance;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glFrustumf(-width / 2f * scale, width / 2f * scale, -height / 2f * scale, height / 2f * scale, near, eyeDistance * 2f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Set last, so ticks and postRunnable switch to the GL thread only once the projection is
        // in place.
        surfaceReady = true;
        glView.requestRender();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        boolean more;
        lock.lock();
        try {
            // Deletes the names the main thread gave up since the last frame, before any new name
            // is generated.
            textureCache.deleteReleased(gl);
            // Only regular pages lose their pictures here; bookends render their own again in
            // setLayout when their size changes.
            if (sizeChanged) {
                sizeChanged = false;
                for (PageState page : pages) {
                    page.hasTexture = false;
                    page.ready = false;
                    page.bitmap = null;
                }
                flipView.scheduleRefresh();
            }
            more = advance(SystemClock.uptimeMillis());
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            // When suspended the frame is only cleared, so nothing of the pages shows.
            if (!suspended) {
                uploadTextures(gl);
                releaseTextures(gl);
                boolean moving = false;
                for (PageState page : allPages) {
                    moving |= page.flipping || page.isMoving();
                }
                // With nothing moving, the cleared and transparent frame is left as it is and the
                // real views show.
                if (moving || needsRedraw || animationLocked || !animations.isEmpty()) {
                    drawPages(gl);
                    drawTiles(gl);
                }
            }
        } finally {
            lock.unlock();
        }
        // Copied and cleared under the monitor, then posted outside it, so they run on the main
        // thread after this frame; a runnable added meanwhile waits for the next frame.
        List<Runnable> runnables;
        synchronized (afterFrame) {
            runnables = new ArrayList<Runnable>(afterFrame);
            afterFrame.clear();
        }
        for (Runnable runnable : runnables) {
            ScreenUtil.handler.post(runnable);
        }
        // While locked the pages stay drawn, so look again next frame whether the page has settled.
        if (more || animationLocked) {
            glView.requestRender();
        }
    }

    private void uploadTextures(GL10 gl) {
        for (PageState page : allPages) {
            upload(gl, page);
        }
        for (TileAnimation animation : animations) {
            upload(gl, animation);
        }
    }

    private void upload(GL10 gl, PageState page) {
        if (page.bitmap == null) {
            if (!page.hasTexture) {
                // Neither a texture nor a picture on its way: the page needs a new picture.
                page.ready = false;
            }
            return;
        }
        if (page.hasTexture) {
            return;
        }
        Bitmap bitmap = page.bitmap.bitmap;
        // A recycled bitmap cannot be uploaded; dropping it makes the next frame mark the page as
        // needing a new picture.
        if (bitmap.isRecycled()) {
            page.bitmap = null;
            return;
        }
        // The texture is the bitmap size rounded up to powers of two, for example 2048 x 2048 for
        // 1080 x 1920; the bitmap fills the top-left corner and drawLeaf maps only that part.
        int textureWidth = powerOfTwo(bitmap.getWidth());
        int textureHeight = powerOfTwo(bitmap.getHeight());
        if (!page.hasCacheId) {
            page.cacheId = textureCache.obtain(gl);
            page.hasCacheId = true;
            page.textureWidth = 0;
            page.textureHeight = 0;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, page.cacheId);
        // Storage is allocated, with null data, only when the rounded size changes; otherwise
        // texSubImage2D overwrites the existing texture in place.
        if (page.textureWidth != textureWidth || page.textureHeight != textureHeight) {
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureWidth, textureHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
            page.textureWidth = textureWidth;
            page.textureHeight = textureHeight;
        }
        GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        // Positive pageX and pageY narrow the area drawLeaf maps, but never beyond the bitmap
        // itself.
        page.contentWidth = page.bitmap.pageX > 0 ? Math.min(page.bitmap.pageX, bitmap.getWidth()) : bitmap.getWidth();
        page.contentHeight = page.bitmap.pageY > 0 ? Math.min(page.bitmap.pageY, bitmap.getHeight()) : bitmap.getHeight();
        page.hasTexture = true;
        if (!page.fixed) {
            // The texture holds the picture now; the bookends keep theirs for a new GL context.
            page.bitmap = null;
        }
    }

    /**
     * Frees the textures the container no longer wants, and beyond {@link #desiredTextures} those of
     * the pages farthest from the current one.
     */
    private void releaseTextures(GL10 gl) {
        int kept = 0;
        for (PageState page : pages) {
            if (page.hasCacheId) {
                // An idle page with needsTexture set gives up its name here; pages still flipping
                // or moving keep theirs.
                if (page.needsTexture && !page.flipping && !page.isMoving()) {
                    releasePage(gl, page, false);
                } else {
                    kept++;
                }
            }
        }
        // Zero or less means there is no limit on the number of textures kept.
        if (desiredTextures <= 0 || kept <= desiredTextures) {
            return;
        }
        int current = flipView.currentPage;
        // Frees textures from the farthest distance inward, taking the page after the current one
        // before the page before it. Example: ten pages, current page 5, textures on pages 3 to 7
        // and a limit of 3. Distances 10 to 3 free nothing; distance 2 frees page 7 and then page
        // 3, which leaves pages 4, 5 and 6.
        for (int distance = pages.size(); distance > 0 && kept > desiredTextures; distance--) {
            kept -= releaseIfIdle(gl, current + distance);
            if (kept > desiredTextures) {
                kept -= releaseIfIdle(gl, current - distance);
            }
        }
    }

    private int releaseIfIdle(GL10 gl, int index) {
        if (index < 0 || index >= pages.size()) {
            return 0;
        }
        PageState page = pages.get(index);
        // Busy pages are skipped, so more than desiredTextures textures may stay.
        if (!page.hasCacheId || page.flipping || page.isMoving()) {
            return 0;
        }
        releasePage(gl, page, false);
        page.needsTexture = true;
        return 1;
    }

    /**
     * Draws the page lying on the first half, the one on the second half, then the turning pages,
     * those lying flattest first so that the ones standing up cover them.
     */
    private void drawPages(GL10 gl) {
        int count = allPages.size();
        if (count == 0) {
            return;
        }
        // first ends as the last resting page on the first half, and second as the first resting
        // page on the second half.
        int first = -1;
        int second = -1;
        List<PageState> turning = new ArrayList<PageState>();
        for (int i = 0; i < count; i++) {
            PageState page = allPages.get(i);
            if (page.isMoving()) {
                if (!page.hidden) {
                    turning.add(page);
                }
            } else if (page.angle < HALF_ANGLE) {
                first = i;
            } else if (second < 0) {
                second = i;
            }
        }
        // The first half shows the back of the last page turned over, i.e. the page after it; with
        // nothing turned over it shows the first page's own first half.
        PageState firstPicture = first < 0 ? allPages.get(0) : first + 1 < count ? allPages.get(first + 1) : null;
        // Turning pages with no width of their own are placed by the start bookend's layout.
        PageState layout = allPages.get(0);
        if (firstPicture != null) {
            drawLeaf(gl, firstPicture, firstPicture, 0, false, 1f);
        }
        if (second >= 0) {
            PageState page = allPages.get(second);
            drawLeaf(gl, page, page, (float) Math.PI, true, 1f);
        }
        // Sorted by descending distance from upright: angles 0.3 and 1.4 are 1.27 and 0.17 from
        // PI/2, so the page at 0.3 is drawn first and the one at 1.4 over it.
        Collections.sort(turning, new Comparator<PageState>() {
            @Override
            public int compare(PageState a, PageState b) {
                return Float.compare(Math.abs(b.angle - HALF_ANGLE), Math.abs(a.angle - HALF_ANGLE));
            }
        });
        for (PageState page : turning) {
            int index = allPages.indexOf(page);
            PageState next = index + 1 < count ? allPages.get(index + 1) : null;
            // Past upright, the leaf shows this page's own second half; below upright it shows its
            // back, which is the next page's first half.
            boolean front = page.angle >= HALF_ANGLE;
            drawLeaf(gl, page.width > 0 ? page : layout, front ? page : next, page.angle, front, light(page.angle));
        }
    }

    /** Tiles turning from their old picture to the new one, on top of the pages. */
    private void drawTiles(GL10 gl) {
        for (TileAnimation animation : animations) {
            // An animation without an old picture draws nothing.
            TileAnimation old = animation.source;
            if (old == null) {
                continue;
            }
            // A turn of 0 shows the old picture flat, PI the new one.
            float angle = (float) Math.PI - animation.angle;
            if (angle <= REST_EPSILON) {
                // At rest, both halves show the new picture.
                drawLeaf(gl, animation, animation, 0, false, 1f);
                drawLeaf(gl, animation, animation, (float) Math.PI, true, 1f);
            } else {
                // The old picture lies on the first half and the new one on the second, with the
                // turning leaf over them. Near PI the leaf lies on the second half showing the old
                // picture; near 0 it lies on the first half showing the new one.
                drawLeaf(gl, animation, old, 0, false, 1f);
                drawLeaf(gl, animation, animation, (float) Math.PI, true, 1f);
                boolean front = angle >= HALF_ANGLE;
                drawLeaf(gl, animation, front ? old : animation, angle, front, light(angle));
            }
        }
    }

    private static float light(float angle) {
        // Full brightness lying flat, since cos 0 = 1 gives 1.0, down to 0.55 standing upright at
        // PI/2.
        return 0.55f + 0.45f * (float) Math.abs(Math.cos(angle));
    }

    /**
     * Draws a leaf of the page placed by {@code layout} at {@code angle}: with {@code front} the
     * second half of {@code picture}, else its first half seen from the back. Angle PI lays the leaf
     * flat on the second half, 0 on the first half.
     */
    private void drawLeaf(GL10 gl, PageState layout, PageState picture, float angle, boolean front, float light) {
        if (picture == null || !picture.hasTexture || picture.textureWidth == 0 || picture.textureHeight == 0) {
            return;
        }
        // Layout values of zero or less fall back to the surface size.
        float width = layout.width > 0 ? layout.width : surfaceWidth;
        float height = layout.height > 0 ? layout.height : surfaceHeight;
        float viewWidth = layout.viewWidth > 0 ? layout.viewWidth : surfaceWidth;
        float viewHeight = layout.viewHeight > 0 ? layout.viewHeight : surfaceHeight;
        float centerX = layout.x + width / 2f - viewWidth / 2f;
        // View coordinates grow downwards and GL ones upwards, hence the reversed sign for y; a
        // page covering the whole view gets centre 0, 0.
        float centerY = viewHeight / 2f - (layout.y + height / 2f);
        // Fraction of the power-of-two texture that holds content; for example, 1080 of 2048 gives
        // about 0.53.
        float maxU = picture.contentWidth / (float) picture.textureWidth;
        float maxV = picture.contentHeight / (float) picture.textureHeight;

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glTranslatef(centerX, centerY, -eyeDistance);
        // Angle PI gives 0 degrees and leaves the leaf lying on the second half as modelled; angle
        // 0 gives -180 and folds it onto the first half.
        float degrees = (float) Math.toDegrees(angle) - 180f;
        // The leaf is modelled lying on the second half, hinged at the middle.
        vertices.clear();
        texCoords.clear();
        if (layout.vertical) {
            gl.glRotatef(degrees, 1, 0, 0);
            // Hinged along the horizontal middle and reaching down to the bottom edge; the far
            // edge samples the bottom of the picture for the front or its top for the back.
            float farV = front ? maxV : 0;
            vertices.put(new float[]{-width / 2, 0, 0, width / 2, 0, 0, -width / 2, -height / 2, 0, width / 2, -height / 2, 0});
            texCoords.put(new float[]{0, maxV / 2, maxU, maxV / 2, 0, farV, maxU, farV});
        } else {
            gl.glRotatef(degrees, 0, 1, 0);
            // Hinged along the vertical middle and reaching right; the far edge samples the
            // picture's right edge for the front or its left edge for the back.
            float farU = front ? maxU : 0;
            vertices.put(new float[]{0, height / 2, 0, 0, -height / 2, 0, width / 2, height / 2, 0, width / 2, -height / 2, 0});
            texCoords.put(new float[]{maxU / 2, 0, maxU / 2, maxV, farU, 0, farU, maxV});
        }
        vertices.position(0);
        texCoords.position(0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, picture.cacheId);
        gl.glColor4f(light, light, light, 1f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        // Four vertices drawn as a triangle strip make the two triangles of the quad.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int powerOfTwo(int size) {
        // Smallest power of two not below size; 0 and 1 give 1, and 1920 gives 2048.
        int power = 1;
        while (power < size) {
            power <<= 1;
        }
        return power;
    }

    private static FloatBuffer floatBuffer(int size) {
        // Direct and in native byte order, as the GL pointer calls read the buffer from native
        // code.
        return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Texture names of the GL context. Names given up on the main thread are deleted on the GL
     * thread before the next frame.
     */
    public static final class TextureCache {

        /**
         * Names waiting for deletion, guarded by their own monitor because the main thread adds to
         * them and the GL thread drains them.
         */
        private final List<Integer> released = new ArrayList<Integer>();

        /** Gives up the texture name {@code cacheId}. */
        public void releaseCacheId(int cacheId) {
            synchronized (released) {
                // A name queued twice is kept once, so one batch never deletes it twice.
                if (!released.contains(cacheId)) {
                    released.add(cacheId);
                }
            }
        }

        /** Drops the page's picture; the page has to be given a new one before it is drawn. */
        public void releaseTexture(PageState page) {
            page.hasTexture = false;
            page.ready = false;
            if (!page.fixed) {
                page.bitmap = null;
            }
        }

        /**
         * Generates a fresh name, which needs the GL thread with a current context.
         */
        int obtain(GL10 gl) {
            int[] names = new int[1];
            gl.glGenTextures(1, names, 0);
            return names[0];
        }

        void deleteReleased(GL10 gl) {
            int[] names;
            synchronized (released) {
                if (released.isEmpty()) {
                    return;
                }
                names = new int[released.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = released.get(i);
                }
                released.clear();
            }
            // Deleted outside the monitor so the main thread is not held up by GL work.
            gl.glDeleteTextures(names.length, names, 0);
        }

        /** The context is gone, and its names with it. */
        void forget() {
            synchronized (released) {
                // Dropping the queue keeps a later deleteReleased from deleting names that a new
                // context may have given out again.
                released.clear();
            }
        }
    }
}
