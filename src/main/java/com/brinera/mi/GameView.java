/*
 * Draws each screen of a casual game on one custom Android View and turns touches into screen
 * changes and game moves. One int field, screen, selects both the draw routine in onDraw and the
 * touch branch in onTouchEvent. All layout is in a design coordinate space that updateViewport
 * scales to the device and shifts below any display cutout. Each hit test recomputes the same
 * geometry helpers its draw routine uses, so a layout change made in a shared helper moves drawing
 * and touch together. initPlay creates the per-round game object, finishGame scores the round and
 * writes the SaveStore, and run() is an 80 ms loop, started by onResume and stopped by onPause,
 * that advances boot progress and game timers and requests redraws.
 */
package com.brinera.mi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 逻辑锁链主视图：原生 Canvas 绘制各界面（开机页 / 主菜单 / 地图 / 列表 / 关卡 / 结算 /
 * 暂停 / 成长 / 适龄提示 / 设置 / 隐私政策），并处理触摸输入。
 * 玩法规则由 Stage 与各 *Game 类负责，本类只负责输入、布局与渲染。
 */
public class GameView extends View implements Runnable {

    /**
     * Screen ids for the single screen field. onDraw and onTouchEvent switch on them, isMenuLike
     * and bgmForScreen classify them, and they are passed out through AdListener.onScreenChanged,
     * so each value must stay unique and any external code comparing them depends on these
     * numbers.
     */
    public static final int S_MENU = 0, S_MAP = 1, S_LIST = 2, S_PLAY = 3,
            S_RESULT = 4, S_WORK = 5, S_GROW = 6, S_PAUSE = 7, S_AGE = 8, S_BOOT = 9,
            S_SETTING = 10,       // 设置：齿轮入口
            S_PRIVACY = 11;       // 隐私政策页

    // 品牌与设计基准
    private static final String APP_NAME = "逻辑锁链";
    private static final String APP_VERSION = "V1.1.6";
    private static final String COPYRIGHT_NO = "2025SR1535334";
    private static final String COPYRIGHT_OWNER = "星禾示例工作室";
    private static final String OPERATOR = "云帆示例工作室";

    /**
     * Size of the logical canvas. updateViewport picks the largest uiScale at which a
     * 390-unit-wide, at least 760-unit-tall area fits. For a 1080 x 2340 px view with no cutout,
     * uiScale = min(1080/390, 2340/760) = min(2.769, 3.079) = 2.769, giving W = 390 and H =
     * round(2340/2.769) = 845.
     */
    private static final float DESIGN_W = 390f, DESIGN_MIN_H = 760f;
    /**
     * run() divides the time since bootStart by this to get the eased progress target, so the bar
     * cannot reach its pre-release cap of 90% in less than this time.
     */
    private static final long BOOT_MIN_MS = 2200;
    /**
     * drawBoot stacks these bottom-up, 15 design units apart and ending just above the navigation
     * inset, so the array length also decides where the loading area ends.
     */
    private static final String[] HEALTH_TIPS = {
            "抵制不良游戏，拒绝盗版游戏。", "注意自我保护，谨防受骗上当。",
            "适度游戏益脑，沉迷游戏伤身。", "合理安排时间，享受健康生活。"
    };
    // 色板
    private static final int BG = 0xFF0A0E1A, CARD = 0x5C1E2A48, CARD_SOLID = 0xFF1E2A48,
            CARD_ON_DIALOG = 0xFF2A3556,
            INK = 0xFFE8EEFC, DIM = 0xFF9AA7C7, GOLD = 0xFFFFD76A,
            OK = 0xFF57E6A8, ERR = 0xFFFF6B81;
    /**
     * Accent colours, indexed modulo the length: the memory flip board uses abs(value), lightning
     * tiles use the tile value minus one, the boot dots use the dot index, and untextured puzzle
     * pieces use the piece index.
     */
    private static final int[] PALETTE = {
            0xFF4FD8E8, 0xFF8F7BFF, 0xFFFFD98A, 0xFF57E6A8, 0xFFFF8FA3,
            0xFF6AA5FF, 0xFFF978D2, 0xFFFFE29A
    };

    /**
     * Progress store. The constructor loads it, finishGame and startDaily change it and then call
     * save(getContext()), and drawMenu, drawMap, drawList and drawGrow read from it.
     */
    private final SaveStore save = new SaveStore();
    /**
     * Shared paint for nearly all drawing. Each draw routine sets its own style, colour and text
     * size before use, and most put text alignment back to LEFT afterwards because later routines
     * assume LEFT. onDraw resets it once per frame.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Used for bitmap drawing with filtering. drawPuzzle lowers its alpha to draw the faint guide
     * image and must restore it to 255, or every later piece would be drawn translucent.
     */
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);   // 位图绘制（缩放采样）
    private final Random rng = new Random();
    private final AudioSfx sfx;

    /**
     * Viewport size in design units, not pixels. Only updateViewport assigns these, and every
     * layout helper derives from them.
     */
    private int W, H;
    /**
     * Pixels per design unit. The canvas is scaled by it in onDraw and touch coordinates are
     * divided by it in onTouchEvent, so the two stay inverse.
     */
    private float uiScale = 1f;
    /**
     * Height of the display cutout in design units. onDraw translates by it after scaling, and
     * onTouchEvent subtracts it, so y = 0 is the first row below the cutout.
     */
    private int cutTop = 0;
    /**
     * Bottom navigation inset in design units, never below 56. Only the boot page uses it, to keep
     * the health tips above the navigation bar.
     */
    private int navBottom = 56;
    /**
     * Current screen id. The constructor starts it at S_BOOT; touch handlers, run() and the public
     * callbacks change it.
     */
    private int screen;
    private long bootStart;
    /**
     * Boot bar progress from 0 to 1, advanced only by run(). A tap on the boot page needs it above
     * 0.5 before it skips ahead.
     */
    private float bootProg;
    // === 开机页参数 ===
    private boolean bootReleased;              // 开机页放行后为 true
    private String bootStatus = "正在加载…";    // 底部的状态文字
    /**
     * Starts at -1 so the first frame always notifies the listener, whatever the initial screen.
     */
    private int lastNotifiedScreen = -1;       // 上次通知 AdListener 时的 screen，防重复

    private String mapType = "memory";
    /**
     * Shared by all instances and filled lazily by staticList on first use; code should read it
     * only through levels().
     */
    private static List<Stage> LEVELS;

    private MemoryGame mem;
    private LightningGame lnk;
    private PuzzleGame puz;
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    /**
     * Last lit cell seen by drawMemory, kept across frames so the tick sound plays once when the
     * lit cell changes rather than on every redraw.
     */
    private int lastLitCell = -1;
    /**
     * Stage of the round being played or paused, or shown on the result screen. It is cleared when
     * the player leaves to the map, and drawing and scoring code reads its type and reward fields.
     */
    private Stage pendingStage;
    /**
     * Wall-clock start of the current round. Elapsed time and timeScoreFor measure from it, so
     * every path that starts a round resets it after initPlay.
     */
    private long roundStart;
    /**
     * Deadline in milliseconds for toastMsg; drawToast hides the message once the current time
     * reaches it.
     */
    private long toastUntil;
    private String toastMsg;
    /**
     * Time at which run() calls mem.closeFlips(); 0 means no close is pending. tapMemory sets it
     * 600 ms ahead when a tap returns 2.
     */
    private long flipCloseT;
    /**
     * Cached 512 x 512 puzzle art, reused while artKey matches the stage's theme.
     */
    private Bitmap artBmp;
    private String artKey;
    /**
     * Puzzle drag state: the down point is captured when a tray slot is selected, and the drag
     * point follows the finger for drawing the lifted piece.
     */
    private float puzDownX, puzDownY, puzDragX, puzDragY;
    /**
     * Turns true once the finger has moved more than 10 design units from the down point. While
     * true, the tray slot is drawn empty and releasing the finger runs dropPuzzle.
     */
    private boolean puzDragActive;
    /**
     * Result figures stored by finishGame for drawResult to show.
     */
    private int resStars;
    private double resCorrect, resPure;
    private long resElapsed;
    /**
     * Hints left in the round. initPlay sets it to 1, doHint spends one, and grantHint adds one
     * before using it straight away.
     */
    private int hintLeft;
    // 隐私政策页与账号状态
    private Runnable policyOpener;                 // 外部注入：打开隐私政策全文
    private Runnable loginRequester;               // 外部注入：调起登录 / 切换账号
    private String accountText = "未登录（正在初始化…）";
    private boolean accountLoggedIn;
    private String accountAppId = "";
    private AdSwitchListener adSwitchListener;     // 外部注入：广告个性化开关变化
    private AdListener adListener;

    /**
     * Kept in step with the host: the settings switch flips it and reports the change through
     * adSwitchListener, and setAdPersonalized sets it without reporting.
     */
    private boolean adPersonalized = true;
    /**
     * Screen to return to when leaving the privacy page, set by whichever entry point opened it
     * (menu, age page or settings).
     */
    private int privFrom = S_SETTING;
    /**
     * Wrapped policy lines. privKind holds one entry per line at the same index, so the two lists
     * must always be filled and cleared together.
     */
    private final ArrayList<String> privText = new ArrayList<>();
    private final ArrayList<Integer> privKind = new ArrayList<>();   // 0=标题 1=正文
    /**
     * Width the policy text was last wrapped at; -1 means not yet wrapped. ensurePrivacyLayout
     * rewraps when W changes.
     */
    private int privLayoutW = -1;
    /**
     * Total laid-out height of the policy text, used with the view height to clamp privScroll and
     * size the scrollbar thumb.
     */
    private float privContentH;
    /**
     * Scroll offset in design units, clamped to 0 through max(0, privContentH - view height). Each
     * entry point to the page resets it to 0.
     */
    private float privScroll;
    private boolean privDragging;
    /**
     * Y of the finger when it went down, used to tell a tap (moved less than 12 units) from a
     * drag.
     */
    private float privDownY;
    /**
     * Y of the previous move event; the gap to the current y is the scroll step.
     */
    private float privLastY;

    // === CADPA 合规：电子版适龄标识 & 分年龄提示 ===
    private Bitmap ageBadge;                                 // 16+ 适龄图标（R.drawable.age_16）

    /**
     * Age-rating paragraphs that drawAge wraps one after another; each entry becomes a block
     * separated by an 8-unit gap.
     */
    public static final String[] AGE_PARAS = {
            "适龄范围：16 周岁（含）以上",
            "【游戏简介】单机益智游戏：记忆大师、闪电连连看、卡通拼图三类玩法，共 36 关；无内购、含广告、无陌生人社交。",
            "【内容说明】卡通画面，无暴力、恐怖、血腥内容；不涉及现实事件改编；无文字与语音聊天。",
            "【健康提示】游戏已接入小米游戏联运的实名认证与防沉迷系统：未满 18 周岁仅可在周五、周六、周日及法定节假日 20:00-21:00 游玩 1 小时；未满 8 周岁不建议使用网络游戏。",
            "【消费提示】本游戏无任何内购与充值入口。",
            "【家长建议】建议在家长监护下使用，单次游玩不超过 30 分钟。"
    };
    /**
     * Setting row labels. Their order must match the state array in drawSetting and the index
     * branches in the S_SETTING touch handler.
     */
    private static final String[] SET_LABELS = {"背景音乐", "音效", "震动", "个性化广告"};
    private static final String[] SET_DESC = {
            "菜单与关卡循环配乐（每类玩法一首）", "点击 / 消除 / 错误 / 结算音效",
            "点错与三星时的触感反馈", "关掉只投非个性化广告，广告数量不变"};

    // 星空背景
    private static final int STAR_N = 120;
    /**
     * Draws the cached gradient bitmap with filtering, because the bitmap is built at half
     * resolution and stretched.
     */
    private final Paint bgPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Star positions as fractions from 0 to 1, multiplied by W and H at draw time so the star
     * field follows viewport changes.
     */
    private final float[] starX = new float[STAR_N];
    private final float[] starY = new float[STAR_N];
    private final float[] starR = new float[STAR_N];
    /**
     * Base alpha per star as a fraction. drawSpace treats starA[0] == 0 as "not yet initialised",
     * since initStars never sets a value below 0.1.
     */
    private final float[] starA = new float[STAR_N];
    /**
     * Per-star phase in radians and twinkle speed in radians per millisecond, so stars do not
     * pulse in step.
     */
    private final float[] starPh = new float[STAR_N];
    private final float[] starSp = new float[STAR_N];

    /**
     * Starts on the boot screen and loads the save before the first frame, so the menu counters
     * are ready when the boot page hands over.
     */
    public GameView(Context c) {
        super(c);
        setFocusable(true);
        setFocusableInTouchMode(true);

        sfx = new AudioSfx(c);

        // 首屏为开机页
        screen = S_BOOT;
        // Origin for the boot progress timing in run().
        bootStart = System.currentTimeMillis();
        save.load(c);
        // Any decoding failure, including an out-of-memory error, leaves the badge null and
        // switches to the drawn fallback.
        try { ageBadge = BitmapFactory.decodeResource(getResources(), R.drawable.age_16); }
        catch (Throwable ignore) { ageBadge = null; }
    }

    /**
     * Every level list access goes through here so the static list is built before first use.
     */
    private List<Stage> levels() {
        staticList();
        return LEVELS;
    }

    private static void staticList() {
        // Built once per process; later instances reuse the same list.
        if (LEVELS == null) LEVELS = Levels.all();
    }

    // ===== 设计视口 =====================================================

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Recomputes scale and insets whenever the view is resized.
        super.onSizeChanged(w, h, ow, oh);
        updateViewport();
    }

    /**
     * Derives uiScale, W, H, cutTop and navBottom from the view size and window insets. onDraw and
     * onTouchEvent call it as well as onSizeChanged, because insets can arrive after the size
     * does.
     */
    private void updateViewport() {
        int vw = getWidth(), vh = getHeight();
        // Before layout the view has no size; keeping the previous values avoids dividing by zero.
        if (vw <= 0 || vh <= 0) return;
        int cut = 0;
        // Display cutout insets exist from API 28; on older devices cut stays 0.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowInsets wi = getRootWindowInsets();
            if (wi != null && wi.getDisplayCutout() != null)
                cut = wi.getDisplayCutout().getSafeInsetTop();
        }
        // Height below the cutout, at least 1 so the scale division stays finite.
        int usableH = Math.max(1, vh - cut);
        // The smaller ratio wins, so the full design width and at least 760 units of height both
        // fit. On a tall screen the extra height shows up as a larger H.
        uiScale = Math.min(vw / DESIGN_W, usableH / DESIGN_MIN_H);
        // Guards against a non-positive scale so later divisions by uiScale stay valid.
        if (uiScale <= 0) uiScale = 1f;
        // W is the view width in design units; with the width limiting, it comes out at 390.
        W = Math.round(vw / uiScale);
        H = Math.round(usableH / uiScale);
        // Cutout height in design units. onDraw applies the translation after scaling, so this
        // maps back to the real pixel cutout.
        cutTop = Math.round(cut / uiScale);
        int nav = 0;
        // Navigation bar insets by type exist from API 30; before that nav stays 0 and the 56-unit
        // floor applies.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets wi = getRootWindowInsets();
            if (wi != null) nav = wi.getInsets(WindowInsets.Type.navigationBars()).bottom;
        }
        // Keeps at least 56 units of bottom margin even when the reported inset is smaller or
        // missing.
        navBottom = Math.max(56, Math.round(nav / uiScale));
    }

    /** 底部返回按钮 Y（设计坐标） */
    private int backY(){ return H - 74; }
    /**
     * Back button size; drawBack and hitBack both read these helpers so drawing and hit area
     * match.
     */
    private int backH(){ return 46; }
    private int backW(){ return 112; }
    /**
     * Strict comparisons, so a touch exactly on the button edge does not count.
     */
    private boolean hitBack(float x,float y){
        return x>20&&x<20+backW()&&y>backY()&&y<backY()+backH();
    }

    // ===== 主渲染 =======================================================

    @Override
    protected void onDraw(Canvas c) {
        // Runs on every frame so insets that change after the last size change are still applied.
        updateViewport();
        c.drawColor(BG);
        // Clears state left on the shared paint by the previous frame before any drawing.
        p.reset();
        p.setAntiAlias(true);
        // After scale and translate, all drawing is in design units below the cutout; the restore
        // at the end undoes both.
        c.save();
        c.scale(uiScale, uiScale);
        c.translate(0, cutTop);

        // Star field goes first on every screen so each screen draws over it.
        drawSpace(c);

        // The horizon glow appears only behind the boot page and the main menu.
        if (screen == S_MENU || screen == S_BOOT) drawHorizon(c);

        switch (screen) {
            case S_BOOT: drawBoot(c); break;
            case S_MENU: drawMenu(c); break;
            case S_MAP: drawMap(c); break;
            case S_LIST: drawList(c); break;
            // The header reads pendingStage fields without a null check, so this branch relies on
            // pendingStage being set whenever screen is S_PLAY.
            case S_PLAY:
                drawPlayHeader(c);
                if (pendingStage != null) {
                    if (pendingStage.type.equals("memory")) drawMemory(c);
                    else if (pendingStage.type.equals("lightning")) drawLightning(c);
                    else drawPuzzle(c);
                }
                break;
            case S_RESULT: drawResult(c); break;
            case S_WORK: drawWork(c); break;
            case S_GROW: drawGrow(c); break;
            case S_AGE: drawAge(c); break;
            case S_SETTING: drawSetting(c); break;
            case S_PRIVACY: drawPrivacy(c); break;
            // Pause draws the frozen board without its header, then darkens everything with the
            // overlay dialog.
            case S_PAUSE:
                if (pendingStage != null) {
                    if (pendingStage.type.equals("memory")) drawMemory(c);
                    else if (pendingStage.type.equals("lightning")) drawLightning(c);
                    else drawPuzzle(c);
                }
                drawPause(c);
                break;
        }

        // The toast draws last, over any screen, while its deadline has not passed.
        drawToast(c);
        // Called from onDraw so music and screen-change callbacks follow whatever screen is being
        // drawn.
        notifyScreenIfChanged();
        c.restore();
    }

    // ===== 星空背景 =====================================================

    private void initStars() {
        // 固定种子的线性同余序列，星空每次启动一致
        long s = 20241018L;
        // Each star takes three 64-bit linear congruential steps: the first result gives x, the
        // second y, the third a random factor r used for size, alpha, phase and speed. The fixed
        // seed makes the field the same on every launch.
        for (int i = 0; i < STAR_N; i++) {
            long s1 = s * 6364136223846793005L + 1442695040888963407L;
            long s2 = s1 * 6364136223846793005L + 1442695040888963407L;
            s = s2 * 6364136223846793005L + 1442695040888963407L;
            // Takes 24 bits from the middle of the state and divides by 0xFFFFFF to get a fraction
            // from 0 to 1.
            float r = (s >>> 11 & 0xFFFFFF) / (float) 0xFFFFFF;
            starX[i] = (s1 >>> 11 & 0xFFFFFF) / (float) 0xFFFFFF;
            starY[i] = (s2 >>> 11 & 0xFFFFFF) / (float) 0xFFFFFF;
            // 更小更淡的星：三档大小
            int tier = i % 3;
            starR[i] = 0.5f + tier * 0.3f + r * 0.45f;   // 0.5-1.55 px
            starA[i] = 0.1f + tier * 0.1f + r * 0.13f;   // 0.10-0.43 alpha
            starPh[i] = r * 6.2832f;
            // Speed in radians per millisecond. A tier-0 star with r = 0 gets 0.0019, about one
            // full twinkle every 3.3 s.
            starSp[i] = 0.0009f + (2 - tier) * 0.0005f + r * 0.0008f;
        }
    }

    /**
     * Draws the cached gradient, then each star with a sine-based brightness, so this is the only
     * per-frame cost of the background.
     */
    private void drawSpace(Canvas c) {
        // 渐变底图缓存为位图
        if (bgSpace == null || bgSpaceW != W || bgSpaceH != H) buildSpace();
        // Stretches the half-resolution bitmap over the whole design area; if the bitmap could not
        // be created, only stars are drawn.
        if (bgSpace != null) c.drawBitmap(bgSpace, null, new RectF(0, 0, W, H), bgPaint);
        
        // 更自然的闪烁：交错闪烁频率，避免所有星都同步
        if (starA[0] == 0) initStars();
        long t = System.currentTimeMillis();
        for (int i = 0; i < STAR_N; i++) {
            // Twinkle factor between 0.1 and 1.0, from the star's own speed and phase.
            float tw = 0.55f + 0.45f * (float) Math.sin(t * starSp[i] + starPh[i]);
            int al = (int) (starA[i] * tw * 255);
            // Skips stars whose alpha would be 4 or below out of 255, saving draws for stars too
            // faint to show.
            if (al <= 4) continue;
            float x = starX[i] * W, y = starY[i] * H;
            
            // 星星主体
            p.setStyle(Paint.Style.FILL);
            // Puts the computed alpha in the top byte over a fixed pale blue RGB.
            p.setColor((al << 24) | 0xEAF2FF);
            c.drawCircle(x, y, starR[i], p);
            
            // 大星星光晕
            if (starR[i] > 1.55f) {
                p.setColor(((al / 6) << 24) | 0xB9C8FF);
                c.drawCircle(x, y, starR[i] * 2.0f, p);
            }
        }
    }

    /**
     * Cached background and the design size it was built for; drawSpace rebuilds it when W or H
     * changes.
     */
    private Bitmap bgSpace;
    private int bgSpaceW, bgSpaceH;

    /**
     * Renders the gradient and nebula glow once into a bitmap at half the device pixel size, so
     * these large gradients are not redrawn every frame.
     */
    private void buildSpace() {
        bgSpaceW = W;
        bgSpaceH = H;
        // W * uiScale is the view width in pixels; halving it gives the bitmap width. For W = 390
        // at 2.769 that is round(540.0) = 540 px, and at least 2.
        int build = Math.max(2, Math.round(W * uiScale * 0.5f));
        int buildH = Math.max(2, Math.round(H * uiScale * 0.5f));
        // Failure to allocate is caught and leaves bgSpace null, which drawSpace treats as "no
        // gradient".
        try {
            bgSpace = Bitmap.createBitmap(build, buildH, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            bgSpace = null;
            return;
        }
        Canvas c = new Canvas(bgSpace);
        // Scaling the bitmap canvas lets the gradient code below use design coordinates.
        c.scale((float) build / W, (float) buildH / H);
        // 深空渐变底 + 淡星云
        Paint g = new Paint();
        g.setShader(new LinearGradient(0, 0, W * 0.45f, H,
                new int[]{0xFF0C1330, 0xFF0A0E1A, 0xFF06080F},
                new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, g);
        // 三团淡星云
        nebula(c, W * 0.16f, H * 0.14f, W * 0.95f, 0x3A5B4BE8);
        nebula(c, W * 0.95f, H * 0.40f, W * 0.80f, 0x262FA8C8);
        nebula(c, W * 0.30f, H * 0.95f, W * 0.85f, 0x2457E6A8);
    }

    /**
     * Soft glow: a radial gradient from the given colour to the same RGB at zero alpha, so the
     * edge fades out with no visible rim.
     */
    private void nebula(Canvas c, float cx, float cy, float r, int col) {
        Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);
        g.setShader(new RadialGradient(cx, cy, r, new int[]{col, col & 0x00FFFFFF},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, g);
    }

    // 底部弧形地平线光晕
    private void drawHorizon(Canvas c) {
        // The circle is much larger than the screen and centred below it, so only a shallow arc
        // shows. With W = 390, R = 604.5 and the top of the circle sits 0.12R, about 72.5 units,
        // above the bottom edge.
        float cx = W / 2f, R = W * 1.55f, hy = H + R * 0.88f;
        Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Gradient centre is 0.92R above the circle centre, near the visible arc, so the glow is
        // brightest along the horizon and fades upward.
        g.setShader(new RadialGradient(cx, hy - R * 0.92f, R * 1.25f,
                new int[]{0x404FD8E8, 0x1F8F7BFF, 0x00000000},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, hy, R, g);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.2f);
        p.setColor(0x334FD8E8);
        // Faint outline 0.8 units inside the filled circle to sharpen the arc edge.
        c.drawCircle(cx, hy, R - 0.8f, p);
    }

    // ===== 通用组件 =====================================================

    // “返回”按钮统一位于左下（x=20,y=backY），避开底部导航条

    private void drawBack(Canvas c, String s) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(CARD);
        c.drawRoundRect(20, backY(), 20 + backW(), backY() + backH(), 14, 14, p);
        p.setColor(INK);
        p.setTextSize(px(13));
        p.setTextAlign(Paint.Align.CENTER);
        // The +5 baseline offset roughly centres the 13-unit text in the 46-unit button.
        c.drawText(s, 20 + backW() / 2f, backY() + backH() / 2f + 5, p);
        p.setTextAlign(Paint.Align.LEFT);
    }

    /** 逐字换行。 */
    private void drawWrapped(Canvas c, String text, float x, float y, float maxW, float lh) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // A line gets at least one character even if that character alone is wider than maxW,
            // so the loop always moves forward.
            if (line.length() > 0 && p.measureText(line.toString() + ch) > maxW) {
                c.drawText(line.toString(), x, y, p);
                y += lh;
                line.setLength(0);
            }
            line.append(ch);
        }
        if (line.length() > 0) c.drawText(line.toString(), x, y, p);
    }

    // ===== 开机提示页 ====================================================

    /** 外部调用：允许开机页进入主菜单 */
    public void releaseBoot() { bootReleased = true; postInvalidate(); }

    /** 外部调用：更新开机页底部状态文字 */
    public void setBootStatus(String s) { if (s != null && s.length() > 0) bootStatus = s; postInvalidate(); }

    /**
     * Draws a dim label and then its value 10 units after the label's measured width, so values
     * line up with their own key rather than a common column.
     */
    private void drawKeyValue(Canvas c, String key, String val, float x, float y, float sz, int valColor) {
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTextSize(sz);
        p.setColor(DIM);
        c.drawText(key, x, y, p);
        float kw = p.measureText(key);
        p.setColor(valColor);
        c.drawText(val, x + kw + 10, y, p);
    }

    /**
     * Boot page: title, info card, a row of pulsing rings, the progress bar with status text, and
     * health tips over a dark fade at the bottom. Every position below is relative to titleY or to
     * the bottom insets, so the page adapts to H.
     */
    private void drawBoot(Canvas c) {
        int cx = W / 2;
        long t = System.currentTimeMillis();

        // 顶部光晕
        Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);
        g.setShader(new RadialGradient(cx, H * 0.30f, W * 0.95f,
                new int[]{0x3A4FD8E8, 0x148F7BFF, 0x00000000},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, H * 0.30f, W * 0.95f, g);

        // 标题
        int titleY = Math.round(H * 0.28f);
        p.setStyle(Paint.Style.FILL);
        p.setColor(INK);
        p.setTextSize(px(27));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("逻辑锁链", cx, titleY, p);
        p.setColor(DIM);
        p.setTextSize(px(11));
        c.drawText("单机 · 益智 · 离线可玩 · 16+", cx, titleY + 26, p);
        // 分隔细线
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1f);
        p.setColor(0x664FD8E8);
        c.drawLine(cx - 40, titleY + 44, cx + 40, titleY + 44, p);

        // 著作权信息卡片
        int cardW = Math.min(330, W - 40);
        // Card is centred and at most 330 units wide, leaving 20 units on each side on narrow
        // views.
        int cardX = Math.round(cx - cardW / 2f);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x7A1E2A48);
        c.drawRoundRect(cardX, titleY + 66, cardX + cardW, titleY + 190, 14, 14, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1);
        p.setColor(0x33FFFFFF);
        c.drawRoundRect(cardX, titleY + 66, cardX + cardW, titleY + 190, 14, 14, p);

        // Key/value rows start 16 units inside the card, 25 units apart.
        int inCard = cardX + 16;
        drawKeyValue(c, "著作权所有人", COPYRIGHT_OWNER, inCard, titleY + 98, px(11), INK);
        drawKeyValue(c, "授权运营", OPERATOR, inCard, titleY + 123, px(11), INK);
        drawKeyValue(c, "软著登记号", COPYRIGHT_NO, inCard, titleY + 148, px(11), GOLD);
        drawKeyValue(c, "软件版本", APP_VERSION, inCard, titleY + 173, px(11), DIM);

        // Baseline of the last health tip, 12 units above the navigation inset.
        int tipEnd = H - 12 - navBottom;
        // Top of the tip block; the loading area above must end 32 units before it.
        int tipStart = tipEnd - HEALTH_TIPS.length * 15;
        int loadTop = titleY + 216;
        // The loading area is at least 60 units tall even when the tips crowd it, so the rings and
        // bar may then overlap the fade.
        int loadBottom = Math.max(loadTop + 60, tipStart - 32);
        // Rings sit 34% of the way down the loading area.
        float loadCy = loadTop + (loadBottom - loadTop) * 0.34f;
        // Five rings leave four gaps, capped at 54. For W = 390, (390 - 140) / 4 = 62.5, so the
        // gap is 54 and the row spans 216 units.
        float dotGap = Math.min(54f, (W - 140f) / 4f);
        // Starts half the total span left of centre so the row is centred.
        float dotStart = cx - dotGap * 4 / 2f;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.6f);
        p.setColor(0x334FD8E8);
        c.drawLine(dotStart, loadCy, dotStart + dotGap * 4, loadCy, p);
        for (int i = 0; i < 5; i++) {
            // A 2.4 s cycle turned into radians, with each ring 0.9 rad behind the previous one to
            // give a travelling wave.
            double phase = (float)(((t % 2400) / 2400.0) * 6.2832 + i * 0.9);
            float s = 0.5f + 0.5f * (float) Math.sin(phase);
            // Alpha moves between 45% and 100% as the sine goes from trough to peak.
            int al = (int) ((0.45f + 0.55f * s) * 255);
            // Radius breathes between 11.3 and 13.7 in step with the alpha.
            float r = 12.5f + 1.2f * (float) Math.sin(phase);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2.2f);
            p.setColor((al << 24) | (PALETTE[i % PALETTE.length] & 0xFFFFFF));
            c.drawCircle(dotStart + i * dotGap, loadCy, r, p);
            p.setStyle(Paint.Style.FILL);
            // The inner dot uses half the ring's alpha (division happens before the shift).
            p.setColor((al / 2 << 24) | (PALETTE[i % PALETTE.length] & 0xFFFFFF));
            c.drawCircle(dotStart + i * dotGap, loadCy, 3.2f, p);
        }

        int barW = Math.min(300, W - 60);
        int barX = Math.round(cx - barW / 2f);
        // Bar sits 76% of the way down the loading area, below the rings.
        int barY = Math.round(loadTop + (loadBottom - loadTop) * 0.76f);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x33FFFFFF);
        c.drawRoundRect(barX, barY, barX + barW, barY + 8, 8 / 2f, 8 / 2f, p);
        // Progress is clamped to 0..1, and the fill is at least 8 units wide so a rounded stub
        // shows at 0%.
        float fw = Math.max(8f, barW * Math.max(0f, Math.min(1f, bootProg)));
        p.setColor(GOLD);
        c.drawRoundRect(barX, barY, barX + fw, barY + 8, 8 / 2f, 8 / 2f, p);

        p.setTextAlign(Paint.Align.CENTER);
        p.setColor(INK);
        p.setTextSize(px(11));
        // Percentage drawn 12 units above the bar; bootStatus goes 28 below it.
        c.drawText("正在加载中…… " + Math.round(bootProg * 100) + "%", cx, barY - 12, p);
        p.setColor(DIM);
        p.setTextSize(px(10));
        c.drawText(bootStatus, cx, barY + 28, p);

        // Gradient from transparent to nearly opaque background, starting 38 units above the tips,
        // so anything drawn into that area fades out behind them.
        Paint fade = new Paint(Paint.ANTI_ALIAS_FLAG);
        fade.setShader(new LinearGradient(0, tipStart - 38, 0, H,
                new int[]{0x000A0E1A, 0xC80A0E1A, 0xEE05070D},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, tipStart - 38, W, H, fade);
        p.setColor(DIM);
        p.setTextSize(px(10));
        // Heading sits 8 units above the first tip's baseline.
        c.drawText("健康游戏忠告", cx, tipEnd - HEALTH_TIPS.length * 15 - 8, p);
        p.setColor(0xCC9AA7C7);
        p.setTextSize(px(10));
        for (int i = 0; i < HEALTH_TIPS.length; i++) {
            // Tip i lands (length - 1 - i) lines above tipEnd, so the last tip is on tipEnd and
            // the first is highest.
            c.drawText(HEALTH_TIPS[i], cx, tipEnd - (HEALTH_TIPS.length - 1 - i) * 15, p);
        }
        p.setTextAlign(Paint.Align.LEFT);
    }

    // ===== 主菜单 =======================================================

    private int menuTitleY(){ return Math.round(H*0.17f); }
    /**
     * Subtitle offset scales with H, so the gap grows on taller screens.
     */
    private int menuSubY(){ return menuTitleY()+Math.round(H*0.034f); }
    private int menuBtnH(){ return 58; }
    /**
     * Gap between menu buttons: 2% of H, at least 12.
     */
    private int menuGap(){ return Math.max(12, Math.round(H*0.020f)); }
    private int menuBtnW(){ return Math.min(300, W-64); }
    /**
     * Centres the four buttons between the subtitle and H - 104 when there is room. For H = 845:
     * title 144, subtitle 173, top 211, gap 17, block 283, room 530, so the first button starts at
     * 211 + 123 = 334. With too little room, buttons begin right under the subtitle.
     */
    private int menuTop(){
        int total=menuBtnH()*4+menuGap()*3;
        int top=menuSubY()+Math.round(H*0.045f);
        int safeBottom=H-104;
        int room=safeBottom-top;
        return room>total ? top+(room-total)/2 : top;
    }
    /**
     * Button i's top edge; drawMenu and the S_MENU touch branch both call this so visuals and taps
     * agree.
     */
    private int menuBtnY(int i){ return menuTop()+i*(menuBtnH()+menuGap()); }

    // 左下：适龄徽标 + 适龄提示标签
    private int ageBadgeW(){ return 58; }
    /**
     * Height follows the badge image's 98:127 width-to-height ratio: 58 wide gives round(75.16) =
     * 75.
     */
    private int ageBadgeH(){ return Math.round(ageBadgeW()*127f/98f); }
    private int ageBadgeX(){ return 18; }
    /**
     * Badge bottom sits 100 units above the bottom edge, clear of the navigation bar.
     */
    private int ageBadgeY(){ return H - 100 - ageBadgeH(); }
    private int ageHintW(){ return 106; }
    private int ageHintH(){ return 24; }
    private int ageHintX(){ return ageBadgeX() + ageBadgeW() + 8; }
    /**
     * Hint chip's bottom edge lines up with the badge's bottom edge.
     */
    private int ageHintY(){ return ageBadgeY() + ageBadgeH() - ageHintH(); }

    // 主菜单右上角：齿轮（设置）
    private int gearW() { return 34; }
    private int gearH() { return gearW(); }
    /**
     * Gear and privacy chip both end 18 units from the right edge.
     */
    private int gearX() { return W - 18 - gearW(); }   // 与隐私政策标签右对齐
    private int gearY() { return 16; }
    /**
     * Adds 6 units of slack on each side so the small icon is easier to hit.
     */
    private boolean hitGear(float x, float y) {
        return x > gearX() - 6 && x < gearX() + gearW() + 6
                && y > gearY() - 6 && y < gearY() + gearH() + 6;
    }

    // 隐私政策标签（右下，与适龄提示同一行）
    private int privacyChipW() { return 108; }
    /**
     * Privacy chip shares the age-hint chip's height and row.
     */
    private int privacyChipH() { return ageHintH(); }
    private int privacyChipX() { return W - 18 - privacyChipW(); }
    private int privacyChipY() { return ageHintY(); }
    /**
     * 10 units of slack on every side of the chip.
     */
    private boolean hitPrivacyChip(float x, float y) {
        return x > privacyChipX() - 10 && x < privacyChipX() + privacyChipW() + 10
                && y > privacyChipY() - 10 && y < privacyChipY() + privacyChipH() + 10;
    }
    /**
     * One hit area covers both the badge and the hint chip next to it, plus 8 units of slack, and
     * opens the age page.
     */
    private boolean hitAgeBadge(float x,float y){
        return x > ageBadgeX()-8 && x < ageHintX()+ageHintW()+8
            && y > ageBadgeY()-8 && y < ageBadgeY()+ageBadgeH()+8;
    }
    /**
     * Draws the age badge at width s and height s * 127 / 98; the bitmap is used when it decoded,
     * otherwise a simple white card with a label block and text.
     */
    private void drawAgeBadge(Canvas c, float x, float y, float s){
        float h = s*127f/98f;
        // Bitmap is stretched into the target rectangle and the method returns, skipping the
        // fallback.
        if(ageBadge!=null){ c.drawBitmap(ageBadge,null,new RectF(x,y,x+s,y+h),bmpPaint); return; }
        // 兜底绘制：位图资源不可用时的简易徽章
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFFFFFF);
        c.drawRoundRect(x,y,x+s,y+h,s*0.12f,s*0.12f,p);
        p.setColor(0xFFF5A623);                                 // 橙色底块
        c.drawRect(x+s*0.08f,y+h*0.06f,x+s*0.92f,y+h*0.78f,p);
        p.setColor(0xFFFFFFFF);
        p.setTextSize(s*0.46f);
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("16+",x+s/2f,y+h*0.55f,p);
        p.setColor(0xFF1A1A1A);
        p.setTextSize(s*0.20f);
        c.drawText("适龄提示",x+s/2f,y+h*0.93f,p);
        p.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Pill-shaped label with a tinted fill, thin outline and centred text. The text shrinks in
     * 0.5-unit steps from 9 down to 7 until it fits in width minus 10.
     */
    private void drawChip(Canvas c, float x, float y, float w, float h, String s){
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x33B9ABFF);
        c.drawRoundRect(x,y,x+w,y+h,h/2f,h/2f,p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1f);
        p.setColor(0x88B9ABFF);
        c.drawRoundRect(x,y,x+w,y+h,h/2f,h/2f,p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(INK);
        float sz=px(9);
        p.setTextSize(sz);
        // 文字过宽时逐步缩小字号
        while(sz>px(7) && p.measureText(s)>w-10){ sz-=0.5f; p.setTextSize(sz); }
        p.setTextAlign(Paint.Align.CENTER);
        // Adding 0.36 of the text size to the centre line puts the glyphs near the middle
        // vertically.
        c.drawText(s,x+w/2f,y+h/2f+sz*0.36f,p);
        p.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Filled lilac pill with a lock icon, label and chevron, all in the background colour so they
     * read as cut-outs.
     */
    private void drawPrivacyChip(Canvas c){
        float x=privacyChipX(), y=privacyChipY(), w=privacyChipW(), h=privacyChipH();
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xE68F7BFF);
        c.drawRoundRect(x,y,x+w,y+h,h/2f,h/2f,p);
        p.setColor(BG);
        float cy=y+h/2f;
        // Lock centred 14 units in from the chip's left edge, 9 units tall, with the text starting
        // 26 units in.
        drawLock(c,x+14,cy,9);
        p.setColor(BG);
        p.setTextSize(px(10));
        p.setFakeBoldText(true);
        p.setTextAlign(Paint.Align.LEFT);
        c.drawText("隐私政策",x+26,cy+4,p);
        p.setTextAlign(Paint.Align.RIGHT);
        c.drawText("›",x+w-12,cy+5,p);
        p.setFakeBoldText(false);
        p.setTextAlign(Paint.Align.LEFT);
    }

    /** 小锁图标：上方锁梁 + 下方锁身 */
    private void drawLock(Canvas c, float cx, float cy, float s){
        // Shackle: the top half of an ellipse, stroked, with line width scaled to the icon size
        // and at least 1.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, s*0.17f));
        float aw=s*0.34f, r=s*0.16f;
        c.drawArc(cx-aw, cy-s*0.66f, cx+aw, cy+r, 180, 180, false, p);
        p.setStyle(Paint.Style.FILL);
        float bw=s*0.47f;
        // Body: a filled rounded rectangle overlapping the bottom of the shackle arc.
        c.drawRoundRect(cx-bw, cy-s*0.18f, cx+bw, cy+s*0.55f, r, r, p);
    }

    /**
     * Gear icon: a rounded card, a stroked circle and eight short spokes.
     */
    private void drawGearButton(Canvas c){
        p.setStyle(Paint.Style.FILL);
        p.setColor(CARD);
        c.drawRoundRect(gearX(),gearY(),gearX()+gearW(),gearY()+gearH(),12,12,p);
        float cx=gearX()+gearW()/2f, cy=gearY()+gearH()/2f, r=gearW()*0.26f;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.6f);
        p.setColor(DIM);
        c.drawCircle(cx,cy,r,p);
        // 八根齿
        for(int i=0;i<8;i++){
            // Spokes every 45 degrees, from the circle out 4.5 units beyond it.
            double a=i*Math.PI/4;
            double r2=r+4.5f;
            c.drawLine(cx+(float)(Math.cos(a)*r), cy+(float)(Math.sin(a)*r),
                    cx+(float)(Math.cos(a)*r2), cy+(float)(Math.sin(a)*r2), p);
        }
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Main menu: title, four buttons, corner controls and a progress line. The first button uses
     * the accent fill; the others use the translucent card fill.
     */
    private void drawMenu(Canvas c){
        int cx=W/2;
        p.setStyle(Paint.Style.FILL);
        p.setColor(INK);
        p.setTextSize(px(30));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("逻辑锁链", cx, menuTitleY(), p);
        p.setColor(DIM);
        p.setTextSize(px(12));
        c.drawText("原生 Canvas · 单机 · 离线 · 16+", cx, menuSubY(), p);
        // Label order sets what each index does in the S_MENU touch branch (0 map, 1 daily, 2
        // workshop, 3 growth).
        String[] labels={"开始闯关","每日挑战","齿轮工坊","成长中心"};
        for(int i=0;i<4;i++){
            int y=menuBtnY(i);
            p.setStyle(Paint.Style.FILL);
            p.setColor(i==0?0xFF8F7BFF:CARD);
            c.drawRoundRect(cx-menuBtnW()/2f,y,cx+menuBtnW()/2f,y+menuBtnH(),14,14,p);
            p.setColor(INK);
            p.setTextSize(px(16));
            c.drawText(labels[i],cx,y+menuBtnH()/2f+6,p);
        }
        drawAgeBadge(c,ageBadgeX(),ageBadgeY(),ageBadgeW());
        drawChip(c,ageHintX(),ageHintY(),ageHintW(),ageHintH(),"适龄提示 · 点击查看");
        drawPrivacyChip(c);
        drawGearButton(c);
        // 只数 36 个关卡，工坊关卡的记录不算
        int got=0;
        // Counts only stages in the built-in list that have a best record, so workshop records are
        // not counted.
        for(Stage st:levels()) if(save.best.containsKey(st.stageId)) got++;
        p.setColor(DIM);
        p.setTextSize(px(11));
        p.setTextAlign(Paint.Align.CENTER);
        // The total shown after the slash is fixed text, not the list size.
        c.drawText("星尘 "+save.stardust+"  ｜  Lv"+save.focusLvl+"  ｜  已收集 "+got+"/36",
                cx, H-52, p);
        p.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Age-rating page: a card with the badge, title lines and wrapped paragraphs, then a privacy
     * button placed below the text and kept inside the card.
     */
    private void drawAge(Canvas c){
        int cx=W/2;
        p.setColor(INK);
        p.setTextSize(px(22));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("适龄提示", cx, Math.round(H*0.085f)+12, p);
        p.setTextAlign(Paint.Align.LEFT);
        // Card spans from y0 to 96 units above the bottom, leaving room for the back button.
        int y0=Math.round(H*0.085f)+34;
        int bh=H-y0-96;
        p.setStyle(Paint.Style.FILL);
        p.setColor(CARD);
        c.drawRoundRect(20,y0,W-20,y0+bh,16,16,p);
        // 内含适龄标识 + 游戏名
        drawAgeBadge(c,36,y0+18,58);
        p.setColor(INK);
        p.setTextSize(px(13));
        c.drawText("《逻辑锁链》",108,y0+42,p);
        p.setColor(DIM);
        p.setTextSize(px(11));
        c.drawText("CADPA 16+ · 单机离线 · 无内购",108,y0+62,p);
        p.setColor(DIM);
        p.setTextSize(px(10));
        c.drawText("著作权人 " + COPYRIGHT_OWNER,108,y0+78,p);
        p.setColor(DIM);
        c.drawText("软著登记号 " + COPYRIGHT_NO,108,y0+92,p);
        // 适龄说明（多段）
        p.setColor(INK);
        p.setTextSize(px(11));
        // Paragraphs start 26 units below the badge, whose height follows ageBadgeH.
        float ty=y0+18+ageBadgeH()+26;
        for(String s:AGE_PARAS){
            // Each paragraph continues from the baseline returned by the previous one, plus 8
            // units between paragraphs.
            ty=drawWrappedLines(c,s,36,ty,W-72,17)+8;
        }
        // 隐私政策入口
        agePolicyBtnTop=Math.min(ty+10, y0+bh-46);
        // The button top is the earlier of 10 units after the text or 46 units above the card
        // bottom, so long text pushes the button no lower than the card.
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x332E6BE6);
        c.drawRoundRect(36,agePolicyBtnTop,136,agePolicyBtnTop+28,12,12,p);
        p.setColor(0xFFB9ABFF);
        p.setTextSize(px(11));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("隐私政策 ›",86,agePolicyBtnTop+19,p);
        p.setTextAlign(Paint.Align.LEFT);
        drawBack(c,"◀ 返回");
    }
    /**
     * Button top as drawn in the last frame. It stays 0 until drawAge has run, and hitAgePrivacy
     * ignores taps while it is 0.
     */
    private float agePolicyBtnTop;
    /**
     * Hit area is 4 units larger than the drawn 100 x 28 button on each side.
     */
    private boolean hitAgePrivacy(float x,float y){
        if(agePolicyBtnTop<=0) return false;
        return x>32&&x<140&&y>agePolicyBtnTop-4&&y<agePolicyBtnTop+32;
    }

    /**
     * Same character-wise wrapping as drawWrapped, but it returns the baseline after the last
     * drawn line so callers can stack paragraphs.
     */
    private float drawWrappedLines(Canvas c, String s, float x, float y, float maxW, float h){
        StringBuilder line=new StringBuilder();
        for(int i=0;i<s.length();i++){
            char ch=s.charAt(i);
            if(line.length()>0 && p.measureText(line.toString()+ch)>maxW){
                c.drawText(line.toString(),x,y,p);
                y+=h; line.setLength(0);
            }
            line.append(ch);
        }
        // Advances y past the final partial line too, so an empty string returns y unchanged.
        if(line.length()>0){ c.drawText(line.toString(),x,y,p); y+=h; }
        return y;
    }

    /**
     * Settings page: four toggle rows, a privacy row, an account card with a login button, and a
     * footer. Rows are placed by setRowY so the touch branch can use the same indices.
     */
    private void drawSetting(Canvas c){
        int cx=W/2;
        p.setColor(INK);
        p.setTextSize(px(22));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("设置", cx, Math.round(H*0.085f)+12, p);
        p.setColor(DIM);
        p.setTextSize(px(11));
        c.drawText("音频 · 广告 · 账号 · 隐私政策 ｜ 设置只保存在本机",
                cx, Math.round(H*0.085f)+34, p);
        p.setTextAlign(Paint.Align.LEFT);
        // Current switch states in SET_LABELS order; audio states are read from sfx each frame
        // rather than kept here.
        boolean[] state={sfx.isBgmOn(),sfx.isSfxOn(),sfx.isVibOn(),adPersonalized};
        for(int i=0;i<4;i++){
            int y=setRowY(i);
            p.setStyle(Paint.Style.FILL);
            p.setColor(CARD);
            c.drawRoundRect(setCardX(),y,setCardX()+setCardW(),y+setRowH(),14,14,p);
            p.setColor(INK);
            p.setTextSize(px(14));
            c.drawText(SET_LABELS[i],setCardX()+16,y+23,p);
            p.setColor(DIM);
            p.setTextSize(px(10));
            c.drawText(SET_DESC[i],setCardX()+16,y+41,p);
            // Switch is vertically centred in its row: (54 - 30) / 2 = 12 units from the row top.
            drawSwitch(c,setSwitchX(),y+(setRowH()-setSwitchH())/2f,setSwitchW(),setSwitchH(),state[i]);
        }
        // 隐私政策：独立卡片 + 右箭头
        int py=setRowY(4);
        // Fifth row (index 4) uses the same card style but shows a chevron in place of a switch.
        p.setStyle(Paint.Style.FILL);
        p.setColor(CARD);
        c.drawRoundRect(setCardX(),py,setCardX()+setCardW(),py+setRowH(),14,14,p);
        p.setColor(INK);
        p.setTextSize(px(14));
        c.drawText("隐私政策",setCardX()+16,py+23,p);
        p.setColor(DIM);
        p.setTextSize(px(10));
        c.drawText("完整政策 · 第三方 SDK 清单 · 你的权利",setCardX()+16,py+41,p);
        p.setColor(0xFFB9ABFF);
        p.setTextSize(px(18));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("›",W-46,py+setRowH()/2f+6,p);
        p.setTextAlign(Paint.Align.LEFT);
        // 小米游戏联运账号（与设置行同卡片风格）
        int ay=accCardY();
        p.setStyle(Paint.Style.FILL);
        p.setColor(CARD);
        c.drawRoundRect(setCardX(),ay,setCardX()+setCardW(),ay+accCardH(),14,14,p);
        p.setColor(DIM);
        p.setTextSize(px(10));
        // With no app id set, a generic caption is shown; otherwise the id is appended.
        c.drawText(accountAppId.isEmpty() ? "小米游戏账号（联运登录 / 实名 / 防沉迷）"
                : "小米游戏账号 · " + accountAppId, setCardX()+16, ay+22, p);
        p.setColor(accountLoggedIn ? OK : DIM);
        p.setTextSize(px(11));
        // Account text wraps within the card width minus 130, keeping it clear of the login button
        // on the right.
        drawWrapped(c, accountText, setCardX()+16, ay+44, setCardW()-130, 16);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF8F7BFF);
        c.drawRoundRect(reloginX(),reloginY(),reloginX()+reloginW(),reloginY()+reloginH(),12,12,p);
        p.setColor(INK);
        p.setTextSize(px(12));
        p.setTextAlign(Paint.Align.CENTER);
        // Button label depends on whether the host reported a signed-in account.
        c.drawText(accountLoggedIn ? "切换账号" : "重新登录",
                reloginX()+reloginW()/2f,reloginY()+reloginH()/2f+4,p);
        p.setTextAlign(Paint.Align.LEFT);
        p.setColor(DIM);
        p.setTextSize(px(10));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("逻辑锁链 "+APP_VERSION+" · 软著 "+COPYRIGHT_NO, cx,
                Math.max(accCardY()+accCardH()+24, H-108), p);
        p.setTextAlign(Paint.Align.LEFT);
        drawBack(c,"◀ 返回");
    }

    // 设置卡片几何（绘制与命中检测共用同一套坐标）
    private int setRowY(int i){ return Math.round(H*0.19f)+i*66; }
    /**
     * Row height 54 with rows 66 apart, leaving 12-unit gaps.
     */
    private int setRowH(){ return 54; }
    private int setCardX(){ return 20; }
    private int setCardW(){ return W-40; }
    private int setSwitchW(){ return 54; }
    private int setSwitchH(){ return 30; }
    private int setSwitchX(){ return W-36-setSwitchW(); }
    /**
     * Hit box for row i; the index matches the draw loop and the touch branch.
     */
    private boolean hitSetRow(float x,float y,int i){
        int ry=setRowY(i);
        return x>setCardX()&&x<setCardX()+setCardW()&&y>ry&&y<ry+setRowH();
    }
    // 第五行：隐私政策入口
    private boolean hitPrivacyRow(float x,float y){ return hitSetRow(x,y,4); }
    /**
     * Account card sits 6 units below where a sixth row would start.
     */
    private int accCardY(){ return setRowY(5)+6; }
    private int accCardH(){ return 96; }
    private int reloginW(){ return 92; }
    private int reloginH(){ return 34; }
    private int reloginX(){ return W-36-reloginW(); }
    /**
     * Login button sits 12 units above the account card's bottom edge.
     */
    private int reloginY(){ return accCardY()+accCardH()-reloginH()-12; }
    private boolean hitRelogin(float x,float y){
        return x>reloginX()&&x<reloginX()+reloginW()&&y>reloginY()&&y<reloginY()+reloginH();
    }

    /**
     * Pill switch: green when on. The knob is a circle 8 units smaller than the track height,
     * inset 4 units from the left or right end.
     */
    private void drawSwitch(Canvas c, float x, float y, float w, float h, boolean on){
        p.setStyle(Paint.Style.FILL);
        p.setColor(on ? OK : CARD_ON_DIALOG);
        c.drawRoundRect(x,y,x+w,y+h,h/2,h/2,p);
        // Knob's left edge: with h = 30, x + w - 26 when on, x + 4 when off.
        float kx = on ? x+w-h+4 : x+4;
        p.setColor(BG);
        c.drawCircle(kx+(h-8)/2f, y+h/2f, (h-8)/2f, p);
    }

    // ===== 隐私政策页 =====================================================

    private int privacyTop(){ return Math.round(H*0.085f)+44; }
    /**
     * Text view ends 96 units above the bottom so the buttons below stay clear.
     */
    private int privacyBottom(){ return H-96; }
    /**
     * At least 1, so later divisions and the scroll clamp never use zero height.
     */
    private int privacyViewH(){ return Math.max(1, privacyBottom()-privacyTop()); }
    private int openBtnX(){ return W-20-openBtnW(); }
    private int openBtnW(){ return 140; }
    private boolean hitOpenPolicy(float x,float y){
        return x>openBtnX()&&x<openBtnX()+openBtnW()&&y>backY()&&y<backY()+backH();
    }
    /**
     * Headings (kind 0) use 28-unit lines and body text (kind 1) uses 17-unit lines, both for
     * layout height and drawing.
     */
    private float privLineH(int kind){ return kind==0?28f:17f; }

    /** 贪心换行；CJK 无空格故逐字累积。 */
    private List<String> wrapText(String s, float maxW, float sz){
        // Greedy wrapping that collects lines instead of drawing them; each line holds as many
        // characters as fit in maxW.
        ArrayList<String> out=new ArrayList<>();
        // Sets the text size on the shared paint so measurements match the size the text will be
        // drawn at; callers must set their own size again afterwards.
        p.setTextSize(sz);
        StringBuilder line=new StringBuilder();
        for(int i=0;i<s.length();i++){
            char ch=s.charAt(i);
            if(line.length()>0 && p.measureText(line.toString()+ch)>maxW){
                out.add(line.toString()); line.setLength(0);
            }
            line.append(ch);
        }
        if(line.length()>0) out.add(line.toString());
        return out;
    }

    /**
     * Wraps the policy paragraphs once per width and caches the lines and their kinds, then
     * computes the total height and clamps the saved scroll.
     */
    private void ensurePrivacyLayout(){
        // Skips work when the width is unchanged and lines already exist.
        if(privLayoutW==W && !privText.isEmpty()) return;
        privLayoutW=W; privText.clear(); privKind.clear();
        float maxW=W-56;
        for(String src:Policy.PARAGRAPHS){
            // A leading "## " marks a heading; it is stripped and the paragraph is wrapped at the
            // larger 13-unit size.
            boolean head=src.startsWith("## ");
            String clean=head?src.substring(3):src;
            // Wrap width is W - 56: 20 units of margin each side plus room for the scrollbar.
            for(String ln:wrapText(clean, maxW, px(head?13:11))){
                privText.add(ln); privKind.add(head?0:1);
            }
        }
        float h=0;
        for(int i=0;i<privText.size();i++) h+=privLineH(privKind.get(i));
        // 18 units of padding after the last line, so the end is not flush with the view bottom.
        privContentH=h+18f;
        // A width change can shorten the content, so the old scroll is pulled back into range.
        if(privScroll>Math.max(0,privContentH-privacyViewH()))
            privScroll=Math.max(0,privContentH-privacyViewH());
    }

    /**
     * Policy page: title block, a clipped scrolling text area with a scrollbar, and two bottom
     * buttons. Scrolling itself is handled by privacyTouch.
     */
    private void drawPrivacy(Canvas c){
        ensurePrivacyLayout();
        int cx=W/2;
        p.setStyle(Paint.Style.FILL); p.setColor(INK); p.setTextSize(px(22));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("隐私政策", cx, Math.round(H*0.085f)+12, p);
        p.setColor(DIM); p.setTextSize(px(10));
        c.drawText("政策版本 V1.4 · 更新 2026-11-03", cx, Math.round(H*0.085f)+30, p);
        p.setTextAlign(Paint.Align.LEFT);
        // 可滚动正文 + 滚动条
        float viewTop=privacyTop(), viewBottom=privacyBottom();
        float viewH=viewBottom-viewTop;
        int rightEdge=W-20;
        // Content taller than the view gives a positive maximum; otherwise scrolling is disabled.
        float maxScroll=Math.max(0,privContentH-viewH);
        if(privScroll<0) privScroll=0;
        if(privScroll>maxScroll) privScroll=maxScroll;
        c.save();
        // Clips to the text column so lines scrolled past the top or bottom do not draw over the
        // title or buttons.
        c.clipRect(20,viewTop,rightEdge,viewBottom);
        // First baseline sits 14 units into the view, moved up by the scroll offset.
        float y=viewTop+14-privScroll, lh;
        for(int i=0;i<privText.size();i++){
            int k=privKind.get(i); lh=privLineH(k);
            // Draws only lines within one line height of the visible area; every line still
            // advances y so positions stay correct.
            if(y>viewTop-lh && y<viewBottom+lh){
                if(k==0){ p.setColor(GOLD); p.setTextSize(px(13)); }
                else { p.setColor(0xFFC7D0E6); p.setTextSize(px(11)); }
                c.drawText(privText.get(i),20,y,p);
            }
            y+=lh;
        }
        c.restore();
        // 滚动条
        if(maxScroll>0){
            // Thumb height is the visible fraction of the track, at least 28. With a 600-unit view
            // and 1800 units of content the thumb is 200 tall.
            float thumbH=Math.max(28, viewH*viewH/privContentH);
            // Thumb moves through the free track in proportion to the scroll. Continuing the
            // example, scroll 600 of 1200 puts it 200 units below the track top.
            float thumbY=viewTop+(viewH-thumbH)*(privScroll/maxScroll);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x22FFFFFF);
            c.drawRoundRect(rightEdge-5,viewTop,rightEdge,viewBottom,3,3,p);
            p.setColor(0x999AA7C7);
            c.drawRoundRect(rightEdge-5,thumbY,rightEdge,thumbY+thumbH,3,3,p);
        }
        drawBack(c,"◀ 返回");
        // 底部主按钮：外链完整政策
        p.setStyle(Paint.Style.FILL);
        p.setColor(CARD_ON_DIALOG);
        c.drawRoundRect(openBtnX(),backY(),openBtnX()+openBtnW(),backY()+backH(),14,14,p);
        p.setColor(INK);
        p.setTextSize(px(12));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("浏览器打开全文", openBtnX()+openBtnW()/2f, backY()+backH()/2f+4,p);
        p.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Handles every touch on the policy page: down starts a drag, move scrolls by the finger's
     * change, and up counts as a tap only if the finger ended within 12 units of where it went
     * down. It returns true for every event so the page keeps the whole gesture.
     */
    private boolean privacyTouch(MotionEvent e,float x,float y){
        int a=e.getAction();
        if(a==MotionEvent.ACTION_DOWN){
            privDragging=true; privDownY=y; privLastY=y; return true;
        }else if(a==MotionEvent.ACTION_MOVE){
            if(privDragging){
                // Moving the finger up makes dy positive, which raises privScroll and moves the
                // text up with the finger.
                float dy=privLastY-y; privLastY=y;
                // Steps of half a unit or less are ignored to avoid redraws from jitter.
                if(Math.abs(dy)>0.5f){
                    privScroll+=dy;
                    float maxScroll=Math.max(0,privContentH-privacyViewH());
                    if(privScroll<0) privScroll=0;
                    if(privScroll>maxScroll) privScroll=maxScroll;
                    postInvalidate();
                }
            }
            return true;
        }else if(a==MotionEvent.ACTION_UP || a==MotionEvent.ACTION_CANCEL){
            privDragging=false;
            // 拖动距离小 → 视为点击，命中返回/打开按钮
            if(Math.abs(y-privDownY)<12){
                if(hitBack(x,y)){
                    sfx.err(); screen=privFrom; postInvalidate(); return true;
                }
                if(hitOpenPolicy(x,y)){
                    sfx.ok(); if(policyOpener!=null) policyOpener.run(); return true;
                }
            }
            return true;
        }
        return true;
    }

    // ===== 关卡地图 =====================================================

    private int mapTitleY(){ return Math.round(H*0.1f)+16; }
    /**
     * Gap between map cards: 1.8% of H, at least 12.
     */
    private int mapGap(){ return Math.max(12, Math.round(H*0.018f)); }
    private int mapTop(){ return mapTitleY()+44; }
    private int mapCardW(){ return Math.min(340, W-40); }
    private int mapCardH(){ return 80; }
    private int mapCardY(int i){ return mapTop()+i*(mapCardH()+mapGap()); }

    /**
     * Map page: one card per game type with cleared/total counts; the card of the most recently
     * chosen type is highlighted.
     */
    private void drawMap(Canvas c){
        int cx=W/2;
        p.setColor(INK);
        p.setTextSize(px(22));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("闯关地图", cx, mapTitleY(), p);
        p.setTextAlign(Paint.Align.LEFT);
        String[] names={"✨ 星环回廊 · 记忆大师","⚡ 闪电峡谷 · 连连看","🌿 镜湖森林 · 卡通拼图"};
        String[] tid={"memory","lightning","puzzle"};
        // Totals and cleared counts are recomputed from the level list and save data on every
        // frame.
        for(int i=0;i<3;i++){
            int total=0, done=0;
            for(Stage st:levels()){
                if(st.type.equals(tid[i])){
                    total++;
                    if(save.best.containsKey(st.stageId)) done++;
                }
            }
            int y=mapCardY(i);
            p.setStyle(Paint.Style.FILL);
            // Any mapType other than memory or lightning highlights the third card.
            int cur=mapType.equals("memory")?0:mapType.equals("lightning")?1:2;
            p.setColor(i==cur?0xFF8F7BFF:CARD);
            c.drawRoundRect(cx-mapCardW()/2f,y,cx+mapCardW()/2f,y+mapCardH(),14,14,p);
            p.setColor(INK);
            p.setTextSize(px(15));
            p.setTextAlign(Paint.Align.CENTER);
            c.drawText(names[i]+"  ("+done+"/"+total+")", cx, y+mapCardH()/2f+6, p);
            p.setTextAlign(Paint.Align.LEFT);
        }
        p.setColor(DIM);
        p.setTextSize(px(12));
        p.setTextAlign(Paint.Align.CENTER);
        // The note goes 34 units below the last card.
        c.drawText("每通关 1 个关卡包，点亮 1 个关卡节点", cx, mapCardY(2)+mapCardH()+34, p);
        p.setTextAlign(Paint.Align.LEFT);
        drawBack(c,"◀ 返回");
    }

    /**
     * Hit test with side effects: a card tap sets mapType and opens the list, and the back button
     * returns to the menu.
     */
    private boolean hitMapType(float x,float y){
        String[] tid={"memory","lightning","puzzle"};
        int cardW=mapCardW();
        for(int i=0;i<3;i++){
            int cy=mapCardY(i);
            if(x>W/2f-cardW/2f&&x<W/2f+cardW/2f&&y>cy&&y<cy+mapCardH()){
                sfx.ok(); mapType=tid[i]; screen=S_LIST; postInvalidate(); return true;
            }
        }
        if(hitBack(x,y)){ sfx.err(); screen=S_MENU; postInvalidate(); return true; }
        return false;
    }

    // ===== 关卡列表（每类最多 12 行）====================================

    private int listTitleY(){ return Math.round(H*0.07f)+12; }
    private int listTop(){ return listTitleY()+34; }
    /**
     * Fits 12 rows between the title and 20 units above the back button, clamped to 38..56. For H
     * = 845: list top 105, back button at 771, (771 - 20 - 105) / 12 = 53.
     */
    private int listRowH(){ return Math.max(38, Math.min(56, (backY()-20-listTop())/12)); }

    /**
     * Lists up to 12 stages of the current type in list order, each with a shortened story line
     * and its best star count.
     */
    private void drawList(Canvas c){
        int cx=W/2;
        String title=mapType.equals("memory")?"星环回廊 · 记忆大师":
                mapType.equals("lightning")?"闪电峡谷 · 连连看":"镜湖森林 · 卡通拼图";
        p.setColor(INK);
        p.setTextSize(px(20));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText(title, cx, listTitleY(), p);
        p.setTextAlign(Paint.Align.LEFT);
        int rowH=listRowH();
        int n=0;
        for(Stage st:levels()){
            if(!st.type.equals(mapType)) continue;
            // Stages of this type past the twelfth are neither drawn nor tappable.
            if(n>=12) break;
            int y=listTop()+n*rowH;
            p.setStyle(Paint.Style.FILL);
            p.setColor(CARD);
            c.drawRoundRect(20,y,W-20,y+rowH-8,14,14,p);
            p.setColor(INK);
            p.setTextSize(px(13));
            n++;
            // Row number is 1-based; stories longer than 16 characters are cut to 16 with an
            // ellipsis.
            String label=n+". "+(st.story.length()>16?st.story.substring(0,16)+"…":st.story);
            float ty=y+(rowH-8)/2f+5;
            c.drawText(label,34,ty,p);
            // 存档格式 "星数,..."
            String best=save.best.get(st.stageId);
            int stars=0;
            if(best!=null){
                // Reads the star count from the leading comma-separated field of the saved record;
                // a malformed value shows as 0 stars.
                try{ stars=Integer.parseInt(best.split(",")[0]); }
                catch(Exception ex){ stars=0; }
            }
            p.setColor(GOLD);
            p.setTextSize(px(13));
            p.setTextAlign(Paint.Align.RIGHT);
            c.drawText(stars+"★",W-34,ty,p);
            p.setTextAlign(Paint.Align.LEFT);
        }
        drawBack(c,"◀ 返回");
    }

    /**
     * Walks the same filtered list in the same order as drawList, so row n here is the row drawn
     * at n.
     */
    private boolean hitListRow(float x,float y){
        // 与 drawList 同顺序重算行坐标
        int rowH=listRowH();
        int hit=0;
        for(Stage st:levels()){
            if(!st.type.equals(mapType)) continue;
            if(hit>=12) break;
            int ry=listTop()+hit*rowH;
            if(x>20&&x<W-20&&y>ry&&y<ry+rowH-8){
                // initPlay needs pendingStage set first, and roundStart is reset after setup so
                // setup time does not count.
                sfx.ok(); pendingStage=st; screen=S_PLAY; initPlay(st); roundStart=System.currentTimeMillis();
                postInvalidate(); return true;
            }
            hit++;
        }
        if(hitBack(x,y)){ sfx.err(); screen=S_MAP; postInvalidate(); return true; }
        return false;
    }

    // ===== 工坊界面：自定义关卡导入 ====================================

    private int workTitleY(){ return Math.round(H*0.085f)+12; }
    private int workCardW(){ return W-40; }
    private int workCardY(){ return workTitleY()+60; }
    /**
     * Sample card height is 26% of H; the buttons go 26 units below it.
     */
    private int workCardH(){ return Math.round(H*0.26f); }
    private int workBtnY(){ return workCardY()+workCardH()+26; }
    /**
     * Two equal buttons fill the card width with a 12-unit gap between them.
     */
    private int workBtnW(){ return (workCardW()-12)/2; }
    private int workBtnH(){ return 48; }
    private int workCardX(){ return 20; }
    private boolean hitWorkPrimary(float x,float y){
        return x>workCardX()&&x<workCardX()+workBtnW()&&y>workBtnY()&&y<workBtnY()+workBtnH();
    }
    private boolean hitWorkCopy(float x,float y){
        int mx=workCardX()+workBtnW()+12;
        return x>mx&&x<mx+workBtnW()&&y>workBtnY()&&y<workBtnY()+workBtnH();
    }

    /**
     * Workshop page: a card showing the sample level JSON and two buttons. The import button
     * parses that same sample, since nothing here supplies other input.
     */
    private void drawWork(Canvas c){
        int cx=W/2;
        p.setColor(INK);
        p.setTextSize(px(22));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("齿轮工坊", cx, workTitleY(), p);
        p.setColor(DIM);
        p.setTextSize(px(12));
        c.drawText("导入关卡 JSON（白名单 + 钳制，超字段拒绝）", cx, workTitleY()+26, p);
        p.setTextAlign(Paint.Align.LEFT);
        p.setStyle(Paint.Style.FILL);
        p.setColor(CARD);
        c.drawRoundRect(workCardX(),workCardY(),workCardX()+workCardW(),workCardY()+workCardH(),16,16,p);
        p.setColor(DIM);
        p.setTextSize(px(11));
        c.drawText("示例：",workCardX()+14,workCardY()+26,p);
        p.setColor(INK);
        p.setTextSize(px(10));
        // The sample JSON has no spaces, so character-wise wrapping is needed to keep it inside
        // the card.
        drawWrapped(c, defaultWorkJson(), workCardX()+14, workCardY()+48, workCardW()-28, 16);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF8F7BFF);
        c.drawRoundRect(workCardX(),workBtnY(),workCardX()+workBtnW(),workBtnY()+workBtnH(),14,14,p);
        p.setColor(INK);
        p.setTextSize(px(14));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("导入并试玩", workCardX()+workBtnW()/2f, workBtnY()+workBtnH()/2f+5, p);
        int mx=workCardX()+workBtnW()+12;
        p.setStyle(Paint.Style.FILL);
        p.setColor(CARD);
        c.drawRoundRect(mx,workBtnY(),mx+workBtnW(),workBtnY()+workBtnH(),14,14,p);
        p.setColor(INK);
        c.drawText("复制示例", mx+workBtnW()/2f, workBtnY()+workBtnH()/2f+5, p);
        p.setTextAlign(Paint.Align.LEFT);
        drawBack(c,"◀ 返回");
    }

    // ===== 暂停浮层 =====================================================

    private int pauseBtnW(){ return Math.min(230, W-90); }
    private int pauseBtnH(){ return 48; }
    /**
     * Buttons start 40 units above centre and are 60 apart, within a dialog 300 units tall.
     */
    private int pauseBtnY(int i){ return H/2-40+i*60; }

    /**
     * Pause overlay: dims the whole view and draws a centred dialog with resume, restart and exit
     * buttons.
     */
    private void drawPause(Canvas c){
        int cx=W/2, cy=H/2;
        int dw=Math.min(300, W-40);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x99000000);
        c.drawRect(0,0,W,H,p);
        p.setColor(CARD_SOLID);
        float top=cy-300/2f;
        c.drawRoundRect(cx-dw/2f,top,cx+dw/2f,cy+300/2f,18,18,p);
        p.setColor(INK);
        p.setTextSize(px(20));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("已暂停", cx, top+54, p);
        String[] labels={"▶ 继续","重开","退出关卡"};
        for(int i=0;i<3;i++){
            int by=pauseBtnY(i);
            p.setStyle(Paint.Style.FILL);
            p.setColor(i==0?0xFF8F7BFF:CARD_ON_DIALOG);
            c.drawRoundRect(cx-pauseBtnW()/2f,by,cx+pauseBtnW()/2f,by+pauseBtnH(),14,14,p);
            p.setColor(INK);
            p.setTextSize(px(14));
            c.drawText(labels[i],cx,by+pauseBtnH()/2f+5,p);
        }
        p.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Returns true for every touch on the pause screen, so taps outside the buttons do nothing and
     * never reach the board below.
     */
    private boolean hitPause(float x,float y){
        float cx=W/2;
        if(!(x>cx-pauseBtnW()/2f&&x<cx+pauseBtnW()/2f)) return true;
        for(int i=0;i<3;i++){
            int by=pauseBtnY(i);
            if(y>by&&y<by+pauseBtnH()){
                // Resume just switches the screen back; the game objects stay as they were.
                if(i==0){ sfx.ok(); screen=S_PLAY; }
                else if(i==1){ sfx.ok(); restart(); }
                else { sfx.err(); mem=null; lnk=null; puz=null; pendingStage=null; screen=S_MAP; }
                postInvalidate();
                return true;
            }
        }
        return true;
    }

    // ===== 成长中心 =====================================================

    private int growTitleY(){ return Math.round(H*0.085f)+12; }
    /**
     * Radar centre at 37% of H; radius is 21% of W, clamped to 64..92.
     */
    private int radarCy(){ return Math.round(H*0.37f); }
    private int radarR(){ return Math.max(64,Math.min(92,Math.round(W*0.21f))); }
    /**
     * Share button sits 5.5% of H below the radar circle.
     */
    private int shareBtnY(){ return radarCy()+radarR()+Math.round(H*0.055f); }
    private int shareBtnW(){ return Math.min(300, W-60); }
    private int shareBtnH(){ return 48; }

    /**
     * Growth page: level and stardust, a five-axis radar drawn from save.radar, labelled axes and
     * a share button.
     */
    private void drawGrow(Canvas c){
        int cx=W/2;
        p.setColor(INK);
        p.setTextSize(px(22));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("脑力画像", cx, growTitleY(), p);
        p.setColor(DIM);
        p.setTextSize(px(12));
        c.drawText("Lv"+save.focusLvl+"  ｜  星尘 "+save.stardust, cx, growTitleY()+26, p);
        p.setTextAlign(Paint.Align.LEFT);
        int rcy=radarCy(), rr=radarR();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0x408F7BFF);
        p.setStrokeWidth(1f);
        for(int i=1;i<=3;i++) c.drawCircle(cx,rcy,rr*i/3f,p);
        p.setColor(0xFF8F7BFF);
        p.setStrokeWidth(2f);
        c.drawCircle(cx,rcy,rr,p);
        // 五维雷达，从正上方顺时针
        Path path=new Path();
        for(int i=0;i<5;i++){
            // Axes are 72 degrees apart starting at -90 degrees. With y pointing down on the
            // canvas, that starts at the top and goes clockwise.
            double a=i*Math.PI*2/5+(-Math.PI/2);
            // Values are clamped to 0..100 and scaled to the radius; 50 with rr = 82 lands 41
            // units from the centre.
            float v=Math.max(0,Math.min(100,save.radar[i]))*rr/100f;
            float x=cx+(float)(Math.cos(a)*v);
            float y=(float)(Math.sin(a)*v)+rcy;
            if(i==0) path.moveTo(x,y); else path.lineTo(x,y);
        }
        path.close();
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x558F7BFF);
        c.drawPath(path,p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        p.setColor(0xFFB9ABFF);
        c.drawPath(path,p);
        String[] lab={"短期记忆","空间记忆","反应速度","观察准确","空间耐心"};
        for(int i=0;i<5;i++){
            double a=i*Math.PI*2/5+(-Math.PI/2);
            double cos=Math.cos(a), sin=Math.sin(a);
            double d=rr+12;
            int lx=Math.round(cx+(float)(cos*d));
            int ly=Math.round((float)(sin*d)+rcy)+4;
            p.setStyle(Paint.Style.FILL);
            p.setColor(INK);
            p.setTextSize(px(10));
            // Labels near the vertical axis are centred; others are anchored on the side away from
            // the radar so the text grows outward.
            if(Math.abs(cos)<0.35) p.setTextAlign(Paint.Align.CENTER);
            else p.setTextAlign(cos>0?Paint.Align.LEFT:Paint.Align.RIGHT);
            c.drawText(lab[i]+" "+save.radar[i],lx,ly,p);
            p.setTextAlign(Paint.Align.LEFT);
        }
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF8F7BFF);
        c.drawRoundRect(cx-shareBtnW()/2f,shareBtnY(),cx+shareBtnW()/2f,shareBtnY()+shareBtnH(),14,14,p);
        p.setColor(INK);
        p.setTextSize(px(15));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("分享画像", cx, shareBtnY()+shareBtnH()/2f+5, p);
        p.setTextAlign(Paint.Align.LEFT);
        drawBack(c,"◀ 返回");
    }

    /**
     * Share tap builds a text summary and shows it as a 5-second toast. Back returns to the menu
     * and is the only case that returns true.
     */
    private boolean hitGrowBack(float x,float y){
        float cx=W/2;
        if(x>cx-shareBtnW()/2f&&x<cx+shareBtnW()/2f&&y>shareBtnY()&&y<shareBtnY()+shareBtnH()){
            sfx.ok();
            String[] lab={"短期记忆","空间记忆","反应速度","观察准确","空间耐心"};
            StringBuilder sb=new StringBuilder("逻辑锁链 · Lv"+save.focusLvl+" ｜ ");
            for(int i=0;i<5;i++) sb.append(lab[i]).append(save.radar[i]).append(" ");
            toastMsg=sb.toString(); toastUntil=System.currentTimeMillis()+5000;
        }
        if(hitBack(x,y)){ sfx.err(); screen=S_MENU; postInvalidate(); return true; }
        return false;
    }

    // ===== 关卡通用：顶栏、提示、棋盘 ===================================

    private int boardLeft(){ return (W-boardW())/2; }
    /**
     * Square board side: 84% of W, but no more than H - 300 so short screens keep room for the
     * header and controls.
     */
    private int boardW(){ return Math.min(Math.round(W*0.84f), H-300); }
    /**
     * Centres the board vertically between the 96-unit header and the bottom controls (74 units
     * plus boardBottomExtra). With no free space the board starts at 96.
     */
    private int boardTop(){
        int bw=boardW(), free=H-74-boardBottomExtra()-96-bw;
        return 96+(free>0?free/2:0);
    }
    /**
     * Pause button's left edge; drawPlayHeader and the S_PLAY touch branch use the same 46 x 44
     * box.
     */
    private int pauseTopX(){ return W-62; }
    private int hintBtnY(){ return H-66; }
    private int hintBtnX(){ return W-118; }

    /**
     * Puzzle rounds reserve the full tray height plus 34; other types reserve 26 units for the
     * status line.
     */
    private int boardBottomExtra(){
        if(pendingStage!=null && "puzzle".equals(pendingStage.type)){
            return puzzleTrayH()+34;
        }
        return 26;
    }

    /**
     * In-game header: the type's title, the stage story cut to 26 characters, the pause button and
     * the hint button with hints left.
     */
    private void drawPlayHeader(Canvas c){
        String st="memory".equals(pendingStage.type)?"星环回廊 · 记忆大师":
                "lightning".equals(pendingStage.type)?"闪电峡谷 · 连连看":"镜湖森林 · 卡通拼图";
        p.setColor(INK);
        p.setTextSize(px(17));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText(st, W/2, 46, p);
        p.setColor(DIM);
        p.setTextSize(px(11));
        c.drawText(pendingStage.story.length()>26?pendingStage.story.substring(0,26)+"…":pendingStage.story, W/2, 68, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(CARD);
        c.drawRoundRect(pauseTopX(),24,pauseTopX()+46,68,14,14,p);
        p.setColor(INK);
        p.setTextSize(px(14));
        c.drawText("⏸", pauseTopX()+23, 57, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(CARD);
        c.drawRoundRect(hintBtnX(),hintBtnY(),W-16,hintBtnY()+46,14,14,p);
        p.setColor(INK);
        p.setTextSize(px(12));
        c.drawText("💡("+hintLeft+")", (hintBtnX()+W-16)/2f, hintBtnY()+30, p);
        p.setTextAlign(Paint.Align.LEFT);
    }

    // ===== 记忆大师 ======================================================

    private void drawMemory(Canvas c){
        // Reads the memory game once into a local and draws nothing when it is absent.
        MemoryGame g=mem;
        if(g==null) return;
        int N=g.g;
        int bd=boardW();
        int bl=boardLeft();
        int bt=boardTop();
        // Integer cell size, so the grid can leave a few units unused at the right and bottom of
        // the board.
        int cs=bd/N;
        long now=System.currentTimeMillis();
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF0D1526);
        c.drawRect(bl,bt,bl+bd,bt+bd,p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1f);
        p.setColor(0x448296DC);
        c.drawRect(bl,bt,bl+bd,bt+bd,p);
        p.setColor(0x268296DC);
        p.setStrokeWidth(1f);
        for(int i=0;i<=N;i++){
            c.drawLine(bl+i*cs,bt,bl+i*cs,bt+bd,p);
            c.drawLine(bl,bt+i*cs,bl+bd,bt+i*cs,p);
        }
        // Tracks the highest-index lit cell this frame, compared with lastLitCell below.
        int lastLit = -1;
        for(int i=0;i<N*N;i++){
            int x=bl+(i%N)*cs, y=bt+(i/N)*cs;
            float cx=x+cs/2f, cy=y+cs/2f;
            // In flip mode each cell is a card: face colour and number when revealed or locked,
            // plain card colour otherwise, with a green wash over locked cards.
            if(g.mode==MemoryGame.M_FLIP){
                // 翻牌：显示颜色块，翻开后露出数字
                if(g.flipBoard==null) continue;
                int v=g.flipBoard[i];
                boolean done=g.flipLocked[i];
                boolean open=g.flipRevealed[i] || done;
                p.setStyle(Paint.Style.FILL);
                // Face colour comes from the card value, so cards with the same value share a
                // colour.
                p.setColor(open?PALETTE[Math.abs(v)%PALETTE.length]:CARD_SOLID);
                c.drawRect(x+2,y+2,x+cs-2,y+cs-2,p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(1f);
                p.setColor(0x668296DC);
                c.drawRect(x+2,y+2,x+cs-2,y+cs-2,p);
                if(done){
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(0x4457E6A8);
                    c.drawRect(x+2,y+2,x+cs-2,y+cs-2,p);
                }
                if(open){
                    p.setColor(done?0xAA0A0E1A:INK);
                    p.setTextSize(px(Math.max(11f,Math.min(22f,cs/3f))));
                    p.setTextAlign(Paint.Align.CENTER);
                    // Shows the value plus one so numbering starts at 1; text size is a third of
                    // the cell, clamped to 11..22.
                    c.drawText(String.valueOf(v+1),cx,cy+cs/7f,p);
                    p.setTextAlign(Paint.Align.LEFT);
                }
                continue;
            }
            // Other modes: lit and decoy cells get a filled disc (gold for lit, red for decoy);
            // tapped cells get a smaller green dot, or red for 420 ms after a pulse with lastPulse
            // 2.
            boolean lit=g.isLit(i), decoy=g.isDecoy(i);
            if (lit) lastLit = i;
            if(lit||decoy){
                p.setStyle(Paint.Style.FILL);
                p.setColor(decoy?0xFFFF5C6C:GOLD);
                c.drawCircle(cx,cy,cs*0.34f,p);
                p.setColor(decoy?0x77FF9AA6:0x99FFF2C2);
                c.drawCircle(cx,cy,cs*0.17f,p);
            }else if(g.hit[i]){
                boolean pulse=(g.lastPulse==2&&g.pulseCell==i&&now-g.pulseT<420);
                p.setStyle(Paint.Style.FILL);
                p.setColor(pulse?0xCCFF6B81:0x6657E6A8);
                c.drawCircle(cx,cy,cs*0.22f,p);
            }
        }
        // Plays the tick only when the lit cell changes to a real cell, not when nothing is lit.
        if(lastLit!=lastLitCell){
            if(lastLit>=0) sfx.tick();
            lastLitCell = lastLit;
        }
        // 命中/诱饵脉冲反馈环
        if(g.pulseCell>=0 && now-g.pulseT<320 && g.mode!=MemoryGame.M_FLIP){
            // A 320 ms ring on the pulsed cell, red when lastPulse is 2 and green otherwise; flip
            // mode skips it.
            int px=bl+(g.pulseCell%N)*cs, py=bt+(g.pulseCell/N)*cs;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3f);
            p.setColor(g.lastPulse==2?ERR:OK);
            c.drawCircle(px+cs/2f,py+cs/2f,cs*0.30f,p);
        }
        // 顶部/底部状态
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(1f);
        p.setColor(INK);
        p.setTextSize(px(12));
        c.drawText(g.statusText()+" ｜ 纯度 "+Math.round(g.purity*100)+"%", bl, bt-16, p);
        p.setColor(GOLD);
        p.setTextSize(px(11));
        c.drawText(g.hintText(), bl, bt+bd+18, p);
    }

    // ===== 闪电连连看 ===================================================

    private void drawLightning(Canvas c){
        LightningGame g=lnk;
        if(g==null) return;
        int N=g.g;
        int bd=boardW();
        int bl=boardLeft();
        int bt=boardTop();
        int cs=bd/N;
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF0D1526);
        c.drawRect(bl,bt,bl+bd,bt+bd,p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1f);
        p.setColor(0x448296DC);
        c.drawRect(bl,bt,bl+bd,bt+bd,p);
        // 倒计时
        long left=Math.max(0,g.deadline-System.currentTimeMillis());
        // Remaining time in whole seconds, clamped at 0 once the deadline passes.
        int sec=(int)(left/1000);
        // Minutes and zero-padded seconds: 75000 ms left shows as 1:15. The text turns red under
        // 10 seconds.
        String tStr=(sec/60)+":"+String.format("%02d",sec%60);
        p.setStyle(Paint.Style.FILL);
        p.setColor(sec<10?ERR:INK);
        p.setTextSize(px(14));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("⏱ "+tStr, bd/2+bl, bt-14, p);
        p.setTextAlign(Paint.Align.LEFT);
        for(int i=0;i<N*N;i++){
            int x=bl+(i%N)*cs, y=bt+(i/N)*cs;
            // A zero tile value is drawn as an empty cell with no tile on it.
            if(g.board[i]==0){
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFF0D1526);
                c.drawRect(x,y,x+cs,y+cs,p);
            }else{
                boolean sel=(g.selA==i), bolt=g.bolt[i];
                p.setStyle(Paint.Style.FILL);
                // Bolt tiles are gold regardless of their value; other tiles take a palette colour
                // from their value.
                if(bolt) p.setColor(GOLD);
                else p.setColor(PALETTE[(g.board[i]-1)%PALETTE.length]);
                c.drawRect(x+3,y+3,x+cs-3,y+cs-3,p);
                if(sel){
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(0xFFFFFFFF);
                    p.setStrokeWidth(2f);
                    c.drawRect(x+3,y+3,x+cs-3,y+cs-3,p);
                }
                p.setStyle(Paint.Style.FILL);
                p.setColor(BG);
                p.setTextAlign(Paint.Align.CENTER);
                // Tile numbers are drawn only for lit cells; the dark text stays readable on both
                // palette and gold fills.
                if(g.lit[i]){
                    // 图标缺图：与翻牌一样直接写出类型编号，深色字在所有色板与金色上都清晰
                    p.setTextSize(px(Math.max(11f,Math.min(22f,cs/3f))));
                    c.drawText(String.valueOf(g.board[i]),x+cs/2f,y+cs/2f+cs/7f,p);
                }
                if(bolt){
                    p.setTextSize(px(10));
                    c.drawText("⚡",x+12,y+15,p);
                }
                p.setTextAlign(Paint.Align.LEFT);
                // Fogged tiles are hidden behind a "?" until they are lit.
                if(g.fog[i] && !g.lit[i]){
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(0xCC1E2A48);
                    c.drawRect(x+3,y+3,x+cs-3,y+cs-3,p);
                    p.setColor(0xFFC8D2F0);
                    p.setTextSize(px(14));
                    p.setTextAlign(Paint.Align.CENTER);
                    c.drawText("?",x+cs/2f,y+cs/2f+5,p);
                    p.setTextAlign(Paint.Align.LEFT);
                }
            }
        }
        // 连接路径高亮
        if(g.lastPath!=null && System.currentTimeMillis()-g.pathT<300){
            // For 300 ms after a match, draws the last path as gold segments through cell centres.
            p.setStyle(Paint.Style.STROKE);
            p.setColor(GOLD);
            p.setStrokeWidth(3f);
            for(int i=0;i<g.lastPath.length-1;i++){
                int a=g.lastPath[i],b=g.lastPath[i+1];
                // Converts cell indices to centre points with i % N for the column and i / N for
                // the row.
                c.drawLine(bl+a%N*cs+cs/2,bt+a/N*cs+cs/2,bl+b%N*cs+cs/2,bt+b/N*cs+cs/2,p);
            }
        }
        // 闪电对消除瞬间全屏闪白
        if(g.flash && System.currentTimeMillis()-g.flashT<300){
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x33FFFFFF);
            c.drawRect(0,0,W,H,p);
        }
        // 底部统计
        String stat="消除 "+g.cleared+"/"+g.totalPairs+" ｜ 失误 "+g.missed+" ｜ 闪电对 "+g.boltCleared+"/"+g.boltPairs;
        p.setStyle(Paint.Style.FILL);
        p.setColor(INK);
        p.setTextSize(px(11));
        c.drawText(stat, bl, bt+bd+16, p);
    }

    // ===== 卡通拼图 ====================================================

    private Bitmap artFor(String board){
        // Art is cached per theme, so stages sharing a theme reuse the bitmap without rendering
        // again.
        String key=JigsawArt.themeOf(board);
        if(artBmp!=null && key.equals(artKey)) return artBmp;
        // The renderer's pixel array is copied in as a 512 x 512 image; the bitmap is created only
        // when missing or of a different width.
        int[] px=JigsawArt.render(board);
        if(artBmp==null || artBmp.getWidth()!=512)
            artBmp=Bitmap.createBitmap(512,512,Bitmap.Config.ARGB_8888);
        artBmp.setPixels(px,0,512,0,0,512,512);
        artKey=key;
        return artBmp;
    }

    /**
     * Falls back to 4 when no puzzle is active, so layout helpers still work.
     */
    private int puzzleG(){ PuzzleGame g=puz; return g==null?4:g.g; }

    // 托盘列数随阶数增加
    private int puzzleTrayCols(){
        // Tray columns: 6 up to order 4, 7 at order 5, 8 above that.
        int g=puzzleG();
        return g<=4?6:(g==5?7:8);
    }
    /**
     * Largest square piece that fits both the tray columns across the board width and the rows
     * within the tray height budget, clamped to 16..54. For W = 390, H = 845 with 16 pieces: board
     * 328, 6 columns, 3 rows, 46 by width and 95 by height, so 46.
     */
    private int puzzlePieceSize(){
        PuzzleGame g=puz;
        int total=g==null?16:g.total;
        int cols=puzzleTrayCols();
        int rows=(total+cols-1)/cols;
        int byW=(boardW()-12)/cols-6;
        int byH=(puzzleTrayBudgetH()-10)/rows-6;
        return Math.max(16,Math.min(54,Math.min(byW,byH)));
    }
    /** 托盘可用高度估算（顶部 96 + 棋盘 + 间距之下、提示按钮之上） */
    private int puzzleTrayBudgetH(){
        // Room between the board plus 122 units of header and spacing and 16 units above the hint
        // button, at least 72.
        int avail=hintBtnY()-16-(boardW()+122);
        return Math.max(72,avail);
    }
    /**
     * Full tray height for all pieces; boardTop reserves this so the board does not move as pieces
     * leave the tray.
     */
    private int puzzleTrayH(){
        PuzzleGame g=puz;
        int total=g==null?16:g.total;
        return puzzleTrayHFor(total);
    }
    // 托盘背景高度按剩余块数计算
    private int puzzleTrayBgH(){
        // Background shrinks with the remaining pieces, counting at least one so an empty tray
        // still shows a strip.
        PuzzleGame g=puz;
        int remain=g==null?16:Math.max(1,g.remain());
        return puzzleTrayHFor(remain);
    }
    /**
     * Height for n pieces: rows of piece size plus a 6-unit gap, plus 12 units of padding.
     */
    private int puzzleTrayHFor(int n){
        int cols=puzzleTrayCols();
        int rows=(n+cols-1)/cols;
        return Math.max(1,rows)*(puzzlePieceSize()+6)+12;
    }
    private int puzzleTrayX(){ return boardLeft(); }
    /**
     * Tray starts 22 units below the board, leaving room for its caption line.
     */
    private int puzzleTrayY(){ return boardTop()+boardW()+22; }
    // 托盘槽位坐标（整体居中排列）
    private int puzzleSlotX(int s){
        // Slot s is at column s % cols and row s / cols, and the whole grid is centred under the
        // board.
        int cols=puzzleTrayCols();
        int ps=puzzlePieceSize();
        int usedW=cols*ps+(cols-1)*6;
        int start=(boardW()-usedW)/2;
        // If the slots are wider than the board, start stays at the board's left edge instead of
        // going negative.
        return puzzleTrayX()+Math.max(0,start)+(s%cols)*(ps+6);
    }
    private int puzzleSlotY(int s){
        int cols=puzzleTrayCols();
        int ps=puzzlePieceSize();
        return puzzleTrayY()+6+(s/cols)*(ps+6);
    }
    /**
     * Finds which remaining slot a point is on, with 3 units of slack around each slot; when the
     * slack areas overlap the higher slot wins, and -1 means none.
     */
    private int puzzleSlotAt(float x,float y){
        PuzzleGame g=puz;
        if(g==null) return -1;
        int ps=puzzlePieceSize();
        int r=-1, n=g.remain();
        for(int s=0;s<n;s++){
            int sx=puzzleSlotX(s), sy=puzzleSlotY(s);
            if(x>=sx-3&&x<=sx+ps+3&&y>=sy-3&&y<=sy+ps+3) r=s;
        }
        return r;
    }
    /**
     * Maps a point to a row-major board cell index, or -1 when it is outside the board.
     */
    private int puzzleCellAt(float x,float y){
        int N=puzzleG();
        int bd=boardW();
        int bl=boardLeft();
        int bt=boardTop();
        if(x<bl||x>=bl+bd||y<bt||y>=bt+bd) return -1;
        // Integer division before widening to float, matching the integer cell size used for
        // drawing.
        float cs=bd/N;
        int cx=(int)((x-bl)/cs), cyy=(int)((y-bt)/cs);
        if(cx<0||cx>=N||cyy<0||cyy>=N) return -1;
        return cyy*N+cx;
    }
    /**
     * Draws the part of the art for piece index piece (row piece / N, column piece % N) into an
     * s-sized square. For 512 px art and N = 4, piece 5 copies pixels 128..256 on both axes.
     */
    private void drawPieceArt(Canvas c, Bitmap art, int piece, int N, float x, float y, float s){
        // Without art, a solid palette square stands in for the piece.
        if(art==null){
            p.setStyle(Paint.Style.FILL);
            p.setColor(PALETTE[Math.abs(piece)%PALETTE.length]);
            c.drawRect(x+1,y+1,x+s-1,y+s-1,p);
            return;
        }
        double scale=(double)art.getWidth()/N;
        int row=piece/N, col=piece%N;
        // Rounding each edge separately means neighbouring pieces share edges exactly even when
        // 512 does not divide evenly by N.
        srcRect.set((int)Math.round(col*scale), (int)Math.round(row*scale),
                (int)Math.round((col+1)*scale), (int)Math.round((row+1)*scale));
        dstRect.set(x,y,x+s,y+s);
        c.drawBitmap(art,srcRect,dstRect,bmpPaint);
    }
    /**
     * Puzzle board: a faint full guide image, the placed pieces, grid lines, then the tray of
     * remaining pieces and the piece being dragged on top.
     */
    private void drawPuzzle(Canvas c){
        PuzzleGame g=puz;
        if(g==null) return;
        int N=g.g;
        int bd=boardW();
        int bl=boardLeft();
        int bt=boardTop();
        int cs=bd/N;
        Bitmap art=artFor(g.st.board);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF0D1526);
        c.drawRect(bl,bt,bl+bd,bt+bd,p);
        if(art!=null){
            // The guide image is drawn at alpha 56 of 255, and the shared bitmap paint goes back
            // to 255 right after.
            bmpPaint.setAlpha(56);
            c.drawBitmap(art,null,new RectF(bl,bt,bl+bd,bt+bd),bmpPaint);
            bmpPaint.setAlpha(255);
        }
        long now=System.currentTimeMillis();
        for(int i=0;i<g.total;i++)
            if(g.locked[i]){
                int x=bl+(i%N)*cs, y=bt+(i/N)*cs;
                drawPieceArt(c,art,i,N,x,y,cs);
                // A newly placed piece gets a green wash for 420 ms.
                if(g.pieceFlash==i && now-g.pieceFlashT<420){
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(0x6657E6A8);
                    c.drawRect(x+1,y+1,x+cs-1,y+cs-1,p);
                }
            }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1f);
        p.setColor(0x338296DC);
        for(int i=0;i<=N;i++){
            c.drawLine(bl+i*cs,bt,bl+i*cs,bt+bd,p);
            c.drawLine(bl,bt+i*cs,bl+bd,bt+i*cs,p);
        }
        p.setColor(0x448296DC);
        c.drawRect(bl,bt,bl+bd,bt+bd,p);
        // 待选碎片
        int ty=puzzleTrayY(), th=puzzleTrayBgH(), tx=puzzleTrayX();
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x9918213A);
        // Tray background uses the remaining-piece height, so it shrinks as the tray empties.
        c.drawRoundRect(tx,ty,tx+bd,ty+th,10,10,p);
        String selLabel="";
        if(g.sel>=0){
            int p0=g.pieceAtSlot(g.sel);
            // The selected piece's target is shown 1-based as row piece / N + 1 and column piece %
            // N + 1.
            if(p0>=0) selLabel=" ｜ 已选 第 "+(p0/N+1)+" 行 "+(p0%N+1)+" 列";
        }
        p.setColor(DIM);
        p.setTextSize(px(10));
        c.drawText("碎片匣 剩 "+g.remain()+"/"+g.total+" · 失误 "+g.missed+selLabel, tx, ty-6, p);
        int ps=puzzlePieceSize();
        int n=g.remain();
        for(int s=0;s<n;s++){
            int piece=g.pieceAtSlot(s);
            int sx=puzzleSlotX(s), sy=puzzleSlotY(s);
            // While dragging, the source slot shows a dark hole so the piece appears lifted out.
            if(puzDragActive && g.sel==s){
                p.setStyle(Paint.Style.FILL);
                p.setColor(0x33000000);
                c.drawRoundRect(sx,sy,sx+ps,sy+ps,4,4,p);
            }else{
                drawPieceArt(c,art,piece,N,sx,sy,ps);
                if(g.sel==s){
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2.5f);
                    p.setColor(GOLD);
                    c.drawRect(sx-2,sy-2,sx+ps+2,sy+ps+2,p);
                }else{
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(1f);
                    p.setColor(0x33FFFFFF);
                    c.drawRect(sx,sy,sx+ps,sy+ps,p);
                }
            }
        }
        if(puzDragActive && g.sel>=0){
            int piece=g.pieceAtSlot(g.sel);
            if(piece>=0){
                // Drag preview size: at least the tray piece size, at most the smaller of the cell
                // size and 74. It is centred on the finger with a drop shadow offset 3 and 4
                // units.
                float ds=Math.max(ps, Math.min(cs,74));
                float dx=puzDragX-ds/2f, dy=puzDragY-ds/2f;
                p.setStyle(Paint.Style.FILL);
                p.setColor(0x55000000);
                c.drawRoundRect(dx+3,dy+4,dx+ds+3,dy+ds+4,6,6,p);
                drawPieceArt(c,art,piece,N,dx,dy,ds);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.5f);
                p.setColor(GOLD);
                c.drawRect(dx,dy,dx+ds,dy+ds,p);
            }
        }
        // The how-to line is shown only while trayIdx is 0.
        if(g.trayIdx==0){
            p.setStyle(Paint.Style.FILL);
            p.setColor(DIM);
            p.setTextSize(px(10));
            p.setTextAlign(Paint.Align.CENTER);
            c.drawText("点一块碎片选中 → 再点它该在的格子（也可以直接拖过去）",
                    W/2f, 84, p);
            p.setTextAlign(Paint.Align.LEFT);
        }
    }

    // ===== 结算界面 =====================================================

    private int resultDw(){ return Math.min(340, W-32); }
    /**
     * Dialog is 380 tall; the buttons are placed from H/2 independently of it, 50 and 110 units
     * below centre.
     */
    private int resultDh(){ return 380; }
    /**
     * Top-row buttons split the dialog width minus 28 units of margins and gap.
     */
    private int resultBtnW(){ return (resultDw()-28)/2; }
    private int resultBtnH(){ return 46; }
    private int resultBtnY(){ return H/2+50; }
    private int resultBackY(){ return H/2+110; }

    /**
     * Result dialog: stars, accuracy, purity, time, rewards and three buttons. The reward line
     * repeats finishGame's formula so the shown gain matches what was added.
     */
    private void drawResult(Canvas c){
        int cx=W/2;
        int cy=H/2;
        int dw=resultDw(), dh=resultDh();
        p.setStyle(Paint.Style.FILL);
        p.setColor(CARD_SOLID);
        c.drawRoundRect(cx-dw/2f,cy-dh/2f,cx+dw/2f,cy+dh/2f,18,18,p);

        p.setColor(INK);
        p.setTextSize(px(20));
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("关卡完成！", cx, cy-130, p);

        p.setColor(GOLD);
        p.setTextSize(px(36));
        c.drawText(starsText(resStars), cx, cy-70, p);

        // Reward scales from 0.533 of focusReward at 1 star to 1.0 at 3 stars. With focusReward 30
        // and 2 stars, 30 * (0.4667 + 0.3) = 23.
        int gain=(int)Math.round(pendingStage.focusReward*(resStars*0.7/3+0.3));
        p.setColor(DIM);
        p.setTextSize(px(12));
        // Elapsed time as minutes and two-digit seconds: 83500 ms shows as 1:23.
        c.drawText("正确率 "+Math.round(resCorrect*100)+"% ｜ 纯度 "+Math.round(resPure*100)+"% ｜ 用时 "+String.format("%d:%02d",resElapsed/60000,resElapsed/1000%60),cx,cy-20,p);

        p.setColor(GOLD);
        p.setTextSize(px(13));
        c.drawText("脑力值 +" + gain + "  星尘 +" + (resStars * 10), cx, cy+10, p);

        // 结算按钮：上排两个，下排返回地图
        String[] labels={"再来一次","下一关","返回地图"};
        int btnW=resultBtnW(), btnH=resultBtnH();
        // Left button starts 12 units inside the dialog, the right one 2 units past centre; the
        // back button is full width under the left one.
        int x0=cx-dw/2+12, x1=cx+2, x2=x0;
        int[] btnX={x0,x1,x2}, btnY={resultBtnY(),resultBtnY(),resultBackY()};
        int[] btnBw={btnW,btnW,resultDw()-24};
        for(int i=0;i<3;i++){
            p.setStyle(Paint.Style.FILL);
            p.setColor(i==1?0xFF8F7BFF:CARD_ON_DIALOG);
            c.drawRoundRect(btnX[i],btnY[i],btnX[i]+btnBw[i],btnY[i]+btnH,14,14,p);
            p.setColor(INK);
            p.setTextSize(px(13));
            c.drawText(labels[i],btnX[i]+btnBw[i]/2f,btnY[i]+btnH/2f+5,p);
        }
        p.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Restart, next stage or back to the map. Returns true for every touch so nothing falls
     * through.
     */
    private boolean hitResult(float x,float y){
        int cx=W/2;
        int btnW=resultBtnW(), xs=cx-resultDw()/2+12, xm=cx+2;
        if(y>resultBtnY()&&y<resultBtnY()+resultBtnH()){
            if(x>xs&&x<xs+btnW){ sfx.ok(); restart(); return true; }
            if(x>xm&&x<xm+btnW){ sfx.ok(); nextStage(); return true; }
        }
        if(y>resultBackY()&&y<resultBackY()+resultBtnH()){
            if(x>xs&&x<xs+resultDw()-24){
                sfx.err();
                // The listener hears about leaving the result screen before the round state is
                // cleared.
                if(adListener!=null) adListener.onLeaveResult();
                mem=null;lnk=null;puz=null;pendingStage=null;screen=S_MAP;postInvalidate();return true;
            }
        }
        return true;
    }

    // ===== 提示条 =======================================================

    private void drawToast(Canvas c){
        // Nothing is drawn with no message or once the deadline has passed.
        if(toastMsg==null || System.currentTimeMillis()>=toastUntil) return;
        int w=Math.min(300, W-40);
        float cx=W/2f, cy=H*0.13f;
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xE60A0E1A);
        c.drawRoundRect(cx-w/2f,cy-22,cx+w/2f,cy+22,14,14,p);
        p.setColor(INK);
        p.setTextSize(px(12));
        p.setTextAlign(Paint.Align.CENTER);
        String msg=toastMsg;
        while(msg.length()>4 && p.measureText(msg)>w-24) msg=msg.substring(0,msg.length()-2);
        // Messages wider than the box lose two characters at a time (never below 4) and get an
        // ellipsis.
        c.drawText(msg.length()<toastMsg.length()?msg+"…":msg, W/2f, cy+4, p);
        p.setTextAlign(Paint.Align.LEFT);
    }

    // ===== 触摸 =========================================================

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Refreshes scale and insets so touch mapping matches the frame drawn with the same
        // values.
        updateViewport();
        // Inverse of onDraw's transform: divide by uiScale, then subtract the cutout shift, giving
        // design coordinates.
        float x = e.getX() / uiScale;
        float y = e.getY() / uiScale - cutTop;

        // 隐私政策页接管整套触摸：拖动滚动优先，小拖动判定为点击
        if(screen==S_PRIVACY) return privacyTouch(e,x,y);

        // Most actions happen on ACTION_DOWN. ACTION_MOVE and ACTION_UP matter only to puzzle
        // dragging and are otherwise ignored.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            switch (screen) {

                case S_MENU:
                    if(hitAgeBadge(x,y)){ sfx.ok(); screen=S_AGE; postInvalidate(); return true; }
                    if(hitPrivacyChip(x,y)){
                        sfx.ok(); privScroll=0; privFrom=S_MENU; screen=S_PRIVACY; postInvalidate(); return true;
                    }
                    if(hitGear(x,y)){ sfx.ok(); screen=S_SETTING; postInvalidate(); return true; }
                    int cx=W/2;
                    for(int i=0;i<4;i++){ int my=menuBtnY(i);
                        if(x>cx-menuBtnW()/2f&&x<cx+menuBtnW()/2f&&y>my&&y<my+menuBtnH()){
                            sfx.ok();
                            // The map always opens with the memory card highlighted, whatever the
                            // player last chose.
                            if(i==0){ screen=S_MAP; mapType="memory"; }
                            else if(i==1){
                                startDaily();
                            } else if(i==2){ screen=S_WORK; }
                            else { screen=S_GROW; }
                            postInvalidate(); return true;
                        }
                    }
                    break;

                case S_MAP:
                    if(hitMapType(x,y)) return true;
                    break;

                case S_LIST:
                    if(hitListRow(x,y)) return true;
                    break;

                case S_PLAY:
                    // 顶栏：暂停
                    if(x>pauseTopX()&&x<pauseTopX()+46&&y>24&&y<68){
                        // The pause button is checked before board taps, so it wins where it
                        // overlaps the board.
                        sfx.err(); screen=S_PAUSE; postInvalidate(); return true;
                    }
                    // 底栏：提示
                    if(x>hintBtnX()&&x<W-16&&y>hintBtnY()&&y<hintBtnY()+46){
                        // The hint button is checked before board taps as well; useHint may hand
                        // over to the listener.
                        sfx.splash(); useHint(); postInvalidate(); return true;
                    }
                    if(pendingStage==null) return true;
                    if(pendingStage.type.equals("memory")) tapMemory(x,y);
                    else if(pendingStage.type.equals("lightning")) tapLightning(x,y);
                    else tapPuzzle(x,y);
                    return true;

                case S_RESULT:
                    if(hitResult(x,y)) return true;
                    break;

                case S_WORK:
                    if(hitWorkPrimary(x,y)){
                        sfx.ok();
                        try{
                            // Parses the sample JSON into a Stage. Any exception leaves the screen
                            // unchanged and shows the message as a 3-second toast.
                            Stage.Builder b = new Stage.Builder().importJson(defaultWorkJson());
                            pendingStage = new Stage(b);
                            screen = S_PLAY;
                            initPlay(pendingStage);
                            roundStart = System.currentTimeMillis();
                            postInvalidate();
                            return true;
                        }catch(Exception ex){
                            toastMsg="❌ "+ex.getMessage();
                            toastUntil=System.currentTimeMillis()+3000;
                        }
                    }
                    if(hitWorkCopy(x,y)){
                        sfx.ok();
                        // The copy button shows a toast only and changes no state.
                        toastMsg="已填入官方样例";
                        toastUntil=System.currentTimeMillis()+3000;
                    }
                    if(hitBack(x,y)){ sfx.err(); screen=S_MENU; postInvalidate(); return true; }
                    break;

                case S_PAUSE:
                    return hitPause(x,y);

                case S_AGE:
                    if(hitAgePrivacy(x,y)){
                        sfx.ok(); privScroll=0; privFrom=S_AGE; screen=S_PRIVACY; postInvalidate(); return true;
                    }
                    if(hitBack(x,y)){ sfx.err(); screen=S_MENU; postInvalidate(); return true; }
                    break;
                case S_BOOT:
                    // A tap skips the boot animation only after the bar passes 50%, and it forces
                    // progress to full and marks the page released.
                    if(bootProg>0.5f){ sfx.ok(); bootReleased=true; bootProg=1f; screen=S_MENU; postInvalidate(); }
                    return true;

                case S_SETTING:
                    for(int i=0;i<4;i++) if(hitSetRow(x,y,i)){
                        // Flips the chosen setting. The vibration toggle plays no sound, and the
                        // ad toggle also notifies the host.
                        if(i==0){ sfx.setBgmOn(!sfx.isBgmOn()); sfx.ok(); }
                        else if(i==1){ sfx.setSfxOn(!sfx.isSfxOn()); sfx.ok(); }
                        else if(i==2){ sfx.setVibOn(!sfx.isVibOn()); }
                        else { adPersonalized=!adPersonalized; sfx.ok();
                            // Sends the new state after it is stored here.
                            if(adSwitchListener!=null) adSwitchListener.onAdPersonalizedChanged(adPersonalized); }
                        postInvalidate(); return true;
                    }
                    // 隐私政策入口：进详细页
                    if(hitPrivacyRow(x,y)){
                        sfx.ok(); privScroll=0; privFrom=S_SETTING; screen=S_PRIVACY; postInvalidate(); return true;
                    }
                    // 重新登录 / 切换账号
                    if(hitRelogin(x,y)){ sfx.ok(); if(loginRequester!=null) loginRequester.run(); postInvalidate(); return true; }
                    if(hitBack(x,y)){ sfx.err(); screen=S_MENU; postInvalidate(); return true; }
                    break;
                case S_GROW:
                    if(hitGrowBack(x,y)) return true;
                    break;
            }
            break;
            case MotionEvent.ACTION_MOVE:
                // 拼图：按在碎片上拖动 → 进入真拖拽模式
                if(screen==S_PLAY && pendingStage!=null && pendingStage.type.equals("puzzle")){
                    // Tracks the finger only while a tray piece is selected.
                    PuzzleGame pg=puz;
                    if(pg!=null && pg.sel>=0){
                        puzDragX=x; puzDragY=y;
                        if(!puzDragActive){
                            float ddx=x-puzDownX, ddy=y-puzDownY;
                            // Starts a real drag once the finger is more than 10 units from the
                            // down point (squared distance over 100); smaller moves still count as
                            // a tap-select.
                            if(ddx*ddx+ddy*ddy>100) puzDragActive=true;
                        }
                        postInvalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger in a puzzle round tries to drop the dragged piece; dropPuzzle
                // returns at once when no drag is active.
                if(screen==S_PLAY && pendingStage!=null && pendingStage.type.equals("puzzle")){
                    dropPuzzle(x,y);
                }
                break;
        }
        return true;
    }

    // ===== 输入处理 =====================================================

    private void tapMemory(float x, float y){
        MemoryGame g=mem;
        int N=g.g;
        int bd=boardW();
        int bl=boardLeft();
        int bt=boardTop();
        int cs=bd/N;
        // Taps outside the board are ignored.
        if(x<bl||x>bl+bd||y<bt||y>bt+bd) return;
        // Integer cell size means the last units of the board can compute an index of N, which the
        // next check rejects.
        int col=(int)((x-bl)/cs), row=(int)((y-bt)/cs);
        // 棋盘宽度不整除时右/下边缘会越出最后一格
        if(col>=N||row>=N) return;
        int cell=row*N+col;
        // tap's return value decides what follows: 3 ends the round and scores it, 2 schedules
        // closing the flipped cards after 600 ms, and 1 plays hit or miss feedback depending on
        // lastPulse.
        int ret=g.tap(cell);
        if(ret==3){
            // Score inputs: the game's correct rate, the time score against the stage's reference
            // time, and the game's purity.
            double correct=g.correctRate(), ts=timeScoreFor(g.st), pp=g.purity;
            long el=System.currentTimeMillis()-roundStart;
            finishGame(starFor(correct,ts,pp,g.st),correct,pp,el); return;
        }
        if(ret==2){
            flipCloseT=System.currentTimeMillis()+600;
        }
        if(ret==1){
            // Feedback with lastPulse 2 gets the error sound and a 26 ms vibration; any other
            // value gets the ok sound.
            if(g.lastPulse==2){ sfx.err(); sfx.buzz(26); }
            else { sfx.ok(); }
        }
        postInvalidate();
    }

    private void tapLightning(float x,float y){
        LightningGame g=lnk;
        int N=g.g;
        int bd=boardW();
        int bl=boardLeft();
        int bt=boardTop();
        int cs=bd/N;
        if(x<bl||x>bl+bd||y<bt||y>bt+bd) return;
        int col=(int)((x-bl)/cs), row=(int)((y-bt)/cs);
        // 棋盘宽度不整除时右/下边缘会越出最后一格
        if(col>=N||row>=N) return;
        int cell=row*N+col;
        g.tap(cell);
        // Sounds play only when the matching effect started under 100 ms ago, meaning this tap
        // caused it.
        if(g.boltCleared>0&&g.flash&&System.currentTimeMillis()-g.flashT<100) sfx.zap();
        if(g.cleared>0&&System.currentTimeMillis()-g.pathT<100) sfx.ok();
        // A finished game is scored at once without a redraw; finishGame asks for one itself.
        if(g.done){ finishLightning(g); return; }
        postInvalidate();
    }

    private void finishLightning(LightningGame g){
        // Accuracy is pairs cleared over total pairs. The time score is the fraction of the
        // limit left. Purity subtracts misses per pair, floored at 0. A total of zero pairs is
        // treated as 1.
        double correct=(double)g.cleared/Math.max(1,g.totalPairs);
        // Time score is the fraction of the limit left: 30 s left of a 120 s limit gives 0.25. It
        // reaches 0 when the round ends on time-out.
        double ts=Math.max(0,g.deadline-System.currentTimeMillis())/(g.st.timeLimitSec*1000.0);
        double pp=Math.max(0,1.0-(double)g.missed/Math.max(1,g.totalPairs));
        long el=System.currentTimeMillis()-roundStart;
        finishGame(starFor(correct,ts,pp,g.st),correct,pp,el);
    }

    private void tapPuzzle(float x,float y){
        PuzzleGame g=puz;
        // Touches are ignored with no puzzle or after it is finished.
        if(g==null||g.finished) return;
        // 点碎片匣槽位：选中
        int slot=puzzleSlotAt(x,y);
        // A tray hit selects that slot and records the down point for telling drags apart.
        if(slot>=0){
            g.selectSlot(slot);
            puzDownX=x; puzDownY=y; puzDragX=x; puzDragY=y; puzDragActive=false;
            sfx.click(); postInvalidate(); return;
        }
        // 点棋盘格子：放置（已选中碎片时直接放下）
        int cell=puzzleCellAt(x,y);
        // A board tap places the selected piece in that cell; with nothing selected the tap is
        // ignored.
        if(cell>=0 && g.sel>=0) placePuzzle(cell);
    }

    /**
     * Tries to place the selected piece at cell. Return 1 plays a placement sound and finishes the
     * round if the puzzle is complete; return 0 counts as a mistake with buzz and toast.
     */
    private void placePuzzle(int cell){
        PuzzleGame g=puz;
        if(g==null) return;
        int ret=g.placeAt(cell);
        // Cleared first so the drag preview stops drawing whatever the result.
        puzDragActive=false;
        if(ret==1){
            sfx.splash();
            if(g.finished){
                double c=g.correctRate(), ts=timeScoreFor(g.st), pp=g.purity;
                finishGame(starFor(c,ts,pp,g.st),c,pp,System.currentTimeMillis()-roundStart);
                return;
            }
        }else if(ret==0){
            sfx.err(); sfx.buzz(20);
            // Toast shows the running mistake count, read after placeAt updates it.
            toastMsg="这块不属于这一格（失误 "+g.missed+"）";
            toastUntil=System.currentTimeMillis()+1400;
        }
        postInvalidate();
    }

    /**
     * On finger lift after a real drag, places the piece if the finger is over a board cell.
     * Otherwise the drag ends and the piece stays selected in the tray.
     */
    private void dropPuzzle(float x,float y){
        PuzzleGame g=puz;
        if(g==null||!puzDragActive) return;
        puzDragActive=false;
        int cell=puzzleCellAt(x,y);
        if(cell>=0 && g.sel>=0){ placePuzzle(cell); return; }
        postInvalidate();
    }

    // ===== 关卡初始化 =====================================================

    private void initPlay(Stage st){
        // Each round starts with one hint and no drag in progress.
        hintLeft=1; puzDragActive=false;
        if(st.type.equals("memory")){
            // Only the object for the stage's type is kept; the other two are nulled so drawing
            // and ticking use the right one.
            mem=new MemoryGame(st); lnk=null; puz=null;
        }else if(st.type.equals("lightning")){
            lnk=new LightningGame(st); mem=null; puz=null;
        }else{
            mem=null; lnk=null; puz=new PuzzleGame(st);
            // Renders and caches the art at round start so the first frame does not pay for it.
            artFor(st.board);
        }
    }

    // ===== 外部回调 =======================================================

    public interface AdListener {
        /** 玩家离开结算页。 */
        void onLeaveResult();
        /** 返回 true 表示由外部接管（如先看激励广告），不立即给提示。 */
        boolean onNeedRewardForHint();
        /** 界面切换；menuLike=是否菜单类界面。 */
        void onScreenChanged(int screen, boolean menuLike);
    }

    /** 广告个性化开关变化回调 */
    public interface AdSwitchListener { void onAdPersonalizedChanged(boolean personalized); }

    /** 外部注入：登录 / 切换账号 */
    public void setLoginRequester(Runnable loginRequester) { this.loginRequester = loginRequester; }
    /** 外部注入：打开隐私政策全文 */
    public void setPolicyOpener(Runnable policyOpener) { this.policyOpener = policyOpener; }

    /**
     * Host-supplied listener that receives ad personalisation toggles from the settings page.
     */
    public void setAdSwitchListener(AdSwitchListener l) { adSwitchListener = l; }
    /**
     * Host sets the stored preference; unlike the on-screen toggle, this does not call the
     * listener back.
     */
    public void setAdPersonalized(boolean v) { adPersonalized = v; postInvalidate(); }
    /** 隐私政策页打开时返回上一页；返回 true 表示已处理 */
    public boolean closeTopPage(){
        // Only the policy page handles this; on any other screen the host handles back itself.
        if(screen==S_PRIVACY){ screen=privFrom; postInvalidate(); return true; }
        return false;
    }
    /** 设置账号显示文字 + 是否已登录 */
    public void setAccountStatus(String name, boolean loggedIn) {
        // An empty or null name keeps the previous text, but the login flag is always updated.
        if (name != null && name.length() > 0) accountText = name;
        accountLoggedIn = loggedIn;
        postInvalidate();
    }
    /** 设置账号卡片上显示的 AppId */
    public void setAccountAppId(String appId) {
        // Null keeps the old id; an empty string clears it and the card shows the generic caption
        // again.
        if (appId != null) accountAppId = appId;
        postInvalidate();
    }

    /** 外部授予一次提示并立即使用 */
    public void grantHint() { hintLeft++; doHint(); postInvalidate(); }

    /**
     * Host-supplied listener for ad hooks: leaving results, reward-gated hints and screen changes.
     */
    public void setAdListener(AdListener l){ adListener = l; }

    /** 当前界面对应的背景音乐：0=菜单 1=记忆 2=闪电 3=拼图 */
    private int bgmForScreen(int scr){
        // Pause and result keep the stage's music instead of switching to the menu track.
        boolean pause=(scr==S_PAUSE||scr==S_RESULT);
        // Any screen other than play, pause or result uses the menu track.
        if(!pause&&scr!=S_PLAY) return AudioSfx.BGM_MENU;
        if(pendingStage==null) return AudioSfx.BGM_MENU;
        if(pendingStage.type.equals("memory")) return AudioSfx.BGM_MEMORY;
        if(pendingStage.type.equals("lightning")) return AudioSfx.BGM_LIGHTNING;
        return AudioSfx.BGM_PUZZLE;
    }

    /** 同步背景音乐，并在界面变化时通知 AdListener */
    private void notifyScreenIfChanged(){
        // Called every frame, so sfx.setBgm sees the same track on most frames.
        sfx.setBgm(bgmForScreen(screen));
        if(adListener==null) return;
        // The listener hears only real screen changes, not every redraw.
        if(lastNotifiedScreen==screen) return;
        lastNotifiedScreen=screen; adListener.onScreenChanged(screen, isMenuLike(screen));
    }
    /** 菜单类界面判定 */
    private boolean isMenuLike(int s){ return s==S_MENU||s==S_MAP||s==S_LIST||s==S_WORK
            ||s==S_GROW||s==S_AGE||s==S_SETTING; }

    // ===== 提示 ==========================================================

    /** 提示：外部可先拦截（如激励广告），否则直接给提示 */
    private void useHint(){
        // If the listener takes over (for example to show a reward first), no hint is spent here;
        // it can later call grantHint.
        if(adListener!=null && adListener.onNeedRewardForHint()) return;
        doHint();
    }

    /**
     * Spends one hint and shows a 3-second toast that depends on the game type and its current
     * mode.
     */
    private void doHint(){
        if(hintLeft<=0){
            toastMsg="本局提示已用完";
            toastUntil=System.currentTimeMillis()+2000; return;
        }
        // Spent before the type checks, so a hint that only says nothing is available still costs
        // one.
        hintLeft--;
        if(pendingStage.type.equals("memory")){
            MemoryGame g=mem;
            if(g==null){ toastMsg="提示：暂无"; }
            else if(g.isShowing()) toastMsg="提示：先看清楚亮起的格子";
            else if(g.mode==MemoryGame.M_SEQ) toastMsg="提示：按亮起的顺序点，第 "+(g.seqPos+1)+" 个";
            else if(g.mode==MemoryGame.M_FLIP) toastMsg="提示：记住已翻开的图案位置";
            else toastMsg="提示：还剩 "+(g.targets.length-g.foundCount())+" 处星标";
        }else if(pendingStage.type.equals("lightning")){
            toastMsg="可连对 "+lnk.remainingPairs()+" 组";
        }else{
            PuzzleGame g=puz;
            if(g!=null){
                // Names the selected piece, or the piece in slot 0 when nothing is selected; a
                // negative result means the tray is empty.
                int p=g.sel>=0?g.pieceAtSlot(puz.sel):puz.pieceAtSlot(0);
                if(p<0) toastMsg="提示：已经全部拼好了";
                else toastMsg="提示：这块属于第 "+(p/puz.g+1)+" 行 · 第 "+(p%puz.g+1)+" 列";
                // Tells the puzzle a hint was used, even when the tray was empty.
                puz.useHint();
            }
        }
        toastUntil=System.currentTimeMillis()+3000;
    }

    // ===== 关卡流程 =====================================================

    private void restart(){
        // Rebuilds the game for the same stage and resets the round clock; restart from pause and
        // "play again" both use this.
        initPlay(pendingStage);
        screen=S_PLAY; roundStart=System.currentTimeMillis(); postInvalidate();
    }

    /**
     * Advances to the stage after the current one, wrapping from the last back to the first.
     */
    private void nextStage(){
        List<Stage> L=levels();
        int i0=-1;
        for(int i=0;i<L.size();i++) if(L.get(i).stageId.equals(pendingStage.stageId)) i0=i;
        // 找不到当前关（如工坊自定义关）时回到第一关
        int next=i0>=0?(i0+1)%L.size():0;
        // nextStage depends on restart to rebuild the game and reset the timer for the new stage.
        pendingStage=L.get(next); restart();
    }

    /**
     * Picks today's stage from the date string and records it as done at the moment it starts, so
     * a second attempt on the same day is refused.
     */
    private void startDaily(){
        String today=LocalDate.now().toString();
        if(save.dailyDate.equals(today) && save.dailyDone){
            toastMsg="今日挑战已完成，明天再来。";
            toastUntil=System.currentTimeMillis()+3000; return;
        }
        List<Stage> L=levels();
        // The ISO date's hash picks the stage, so the choice is fixed for a given date and every
        // device agrees.
        int pick=Math.abs(today.hashCode())%L.size();
        pendingStage=L.get(pick);
        // Saved before play begins, so the daily mark holds even if the round is never finished.
        save.dailyDate=today; save.dailyDone=true;
        save.save(getContext());
        initPlay(pendingStage);
        screen=S_PLAY; roundStart=System.currentTimeMillis(); postInvalidate();
    }

    // ===== 结算 ==========================================================

    private void finishGame(int stars,double correct,double pure,long el){
        // Stores the figures for drawResult, then records the stage in the save.
        resStars=stars; resCorrect=correct; resPure=pure; resElapsed=el;
        save.recordStage(pendingStage.stageId, stars, el);

        // Same formula as drawResult, from 0.533x to 1.0x focusReward by stars.
        int gain=(int)Math.round(pendingStage.focusReward*(stars*0.7/3+0.3));
        save.focus+=gain;
        save.stardust+=stars*10;
        // Raises the level while focus covers the next threshold, up to 60, so a large gain can
        // add several levels at once.
        int lvlCap=60;
        while(save.focusLvl<lvlCap && save.focus>=SaveStore.needExp(save.focusLvl)) save.focusLvl++;
        // Memory rounds raise radar axes 0 and 1, lightning axes 2 and 3, and any other type axis
        // 4.
        int[] di = pendingStage.type.equals("memory")?new int[]{0,1}:
                pendingStage.type.equals("lightning")?new int[]{2,3}:new int[]{4};
        // Each affected axis gains round(5 * correct), capped at 100: 0.8 accuracy adds 4.
        for(int d:di) save.radar[d]=(int)Math.min(100,save.radar[d]+Math.round(5*correct));

        save.save(getContext());
        screen=S_RESULT;
        sfx.buzz(resStars>=3?34:18);
        sfx.star();
        postInvalidate();
    }

    /**
     * Weighted score: 50% accuracy, 30% time, 20% purity, compared with the stage's thresholds.
     * Accuracy 1, time 0.5 and purity 0.9 give 0.83. Anything below star2 still gets 1 star.
     */
    private int starFor(double c,double t,double pu,Stage st){
        double rawStar=0.5*c+0.3*t+0.2*pu;
        if(rawStar>=st.star3) return 3;
        if(rawStar>=st.star2) return 2;
        return 1;
    }

    /**
     * Full credit up to the reference time, then a linear drop reaching 0 at 3.4 times the
     * reference. With timeRef 60 and 96 s elapsed, 36 s over / 144 s = 0.25 off, so 0.75.
     */
    private double timeScoreFor(Stage st){
        // A stage with no reference time always scores full time credit.
        if(st.timeRef<=0) return 1.0;
        long el=System.currentTimeMillis()-roundStart;
        double ref=st.timeRef*1000;
        return Math.max(0,Math.min(1,1.0-Math.max(0,el-ref)/(ref*2.4)));
    }

    // ===== 工具 =======================================

    private String defaultWorkJson(){
        // Sample custom level used both for the workshop display and for the import button.
        return "{\"stageId\":\"custom_mem\",\"type\":\"memory\",\"subMode\":\"gridFlash\",\"grid\":[4,4],\"flashMs\":800,\"targets\":5,\"story\":\"自定义记忆关\"}";
    }

    /**
     * Rounds a size to whole design units, at least 1; the canvas scale turns it into device
     * pixels.
     */
    private int px(float v){ return Math.max(1, Math.round(v)); }

    /**
     * Three symbols, with the first n filled; n above 3 gives three filled stars and 0 or less
     * gives none.
     */
    private static String starsText(int n){
        StringBuilder s=new StringBuilder();
        for(int i=0;i<3;i++) s.append(i<n?"★":"☆");
        return s.toString();
    }

    /**
     * One tick of the frame loop. It reposts itself every 80 ms until onPause removes it, and
     * onResume starts it again.
     */
    @Override
    public void run() {
        if(screen==S_BOOT){
            // Fraction of BOOT_MIN_MS elapsed, clamped to 0..1.
            float p=Math.min(1f,Math.max(0, System.currentTimeMillis()-bootStart)/(float)BOOT_MIN_MS);
            // 未放行前进度最多走到 90%
            float target = bootReleased ? 1f : Math.min(1f-(1f-p)*(1f-p), 0.9f);
            // Closes at least 0.05 or 30% of the gap per tick, never past the target. From 0
            // toward 0.5 the steps are 0.15, then 0.105, and so on.
            if(bootProg<target){ bootProg+=Math.max(0.05f,(target-bootProg)*0.3f); if(bootProg>target) bootProg=target; }
            // The menu appears only after the host released the boot page and the bar has caught
            // up to full.
            if(bootReleased && bootProg>=0.999f){ bootProg=1f; screen=S_MENU; }
            postInvalidate();
        }
        // 推进动画
        if(screen==S_PLAY && pendingStage!=null){
            if(pendingStage.type.equals("memory")&&mem!=null){
                mem.tick();
                // Closes the flipped cards once the time set in tapMemory has passed, then clears
                // the timer.
                if(flipCloseT>0 && System.currentTimeMillis()>=flipCloseT){ mem.closeFlips(); flipCloseT=0; }
                postInvalidate();
            }else if(pendingStage.type.equals("lightning")&&lnk!=null){
                // Advances the lightning game; a round that ended by time-out is scored here
                // without waiting for a tap.
                lnk.tick();
                // 超时由帧循环结算，无需再点一下
                if(lnk.done) finishLightning(lnk);
                postInvalidate();
            }else if(puz!=null){ postInvalidate(); }
        }
        // Keeps redrawing until 300 ms after the toast deadline so the toast disappears on screen.
        if(toastMsg!=null && System.currentTimeMillis()<toastUntil+300){ postInvalidate(); }

        if(screen!=S_PLAY) postInvalidate();
        // Reschedules the next tick 80 ms later.
        postDelayed(this,80);
    }

    /**
     * Host-facing toast shown for 2.6 seconds, replacing any current message.
     */
    public void toast(String msg){ toastMsg=msg; toastUntil=System.currentTimeMillis()+2600; postInvalidate(); }
    /**
     * onResume restarts audio and the frame loop; onPause stops the loop and suspends audio, so
     * the host must call them in step with its own lifecycle.
     */
    public void onResume(){ sfx.resume(); post(this); }    public void onPause(){ removeCallbacks(this); sfx.suspend(); }
    /**
     * Frees the audio resources; the view should not be used afterwards.
     */
    public void onDestroy(){ sfx.release(); }
}
