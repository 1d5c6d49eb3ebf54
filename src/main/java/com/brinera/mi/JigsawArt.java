/*
 * Renders one of three fixed night scenes into a 512×512 array of 0xAARRGGBB ints in plain Java.
 * render fills the buffer with a dark base color, picks a scene from the lowercase name prefix,
 * runs that scene's drawing method, then applies grain and then a vignette. The sized overload
 * scales that result by nearest neighbour. Every primitive writes through blend, which mixes a
 * color into the existing pixel and leaves it opaque. The nested PathBuilder flattens curves to
 * point lists, which fillGrad fills by scanline coverage and stroke draws by stamping circles.
 */
package com.brinera.mi;

import java.util.Arrays;

/**
 * 纯 JVM 的拼图美术渲染器（无 android 依赖）。
 *
 * 没有 Canvas / Paint / Bitmap 依赖，直接在 int[] 像素缓冲上绘制，可在纯 JVM 单测直接跑。
 *
 * 颜色都用 0xAARRGGBB int。
 *
 * 主题（按名称前缀选择，默认 whale）：
 *   - whale：夜海 + 月亮 + 鲸鱼剪影 + 海面线与远岸灯火
 *   - fox：林间月夜 + 狐狸剪影 + 蘑菇/草地前景
 *   - train：夜空 + 站台 + 火车
 */
public final class JigsawArt {

    /**
     * Every buffer index is y * SIZE + x, and all scene coordinates are fractions multiplied by S,
     * so the drawings scale with this value.
     */
    public static final int SIZE = 512;
    /**
     * A double copy of SIZE, so that products like S * 0.75 are computed in floating point rather
     * than by integer arithmetic.
     */
    private static final double S = SIZE;

    /**
     * Row-major pixel buffer owned by one instance; render returns this same array rather than a
     * copy.
     */
    private final int[] px;

    private JigsawArt() {
        // A new int array starts as all zeros; render overwrites every pixel with an opaque base
        // before any drawing happens.
        px = new int[SIZE * SIZE];
    }

    /** 渲染指定主题图（"whale" / "fox" / "train"），返回 SIZE×SIZE ARGB 像素数组。 */
    public static int[] render(String theme) {
        // Each call uses a fresh instance, so no pixels or scratch arrays carry over between
        // calls. No step uses randomness, so the same theme always gives identical pixels.
        JigsawArt art = new JigsawArt();
        // blend reads the existing RGB of every pixel it touches, so the whole buffer needs a
        // defined opaque starting color.
        Arrays.fill(art.px, 0xFF0A0E1A);
        // Null and unknown names both end up as "whale", so one of the three draw methods always
        // runs.
        String t = themeOf(theme);
        if      (t.equals("fox"))   art.drawFox();
        else if (t.equals("train")) art.drawTrain();
        else                        art.drawWhale();
        // 颗粒 + 暗角
        art.grain(6f);
        // Runs after grain, so edge pixels are darkened together with their noise.
        art.vignette(0.30f);
        return art.px;
    }

    /** 按目标尺寸渲染（从 512 缓冲最近邻缩放）。 */
    public static int[] render(String theme, int size) {
        // The full 512 buffer is always drawn first, and the requested size is sampled from it.
        int[] src = render(theme);
        // For the native size the rendered array itself is returned, with no copy.
        if (size == SIZE) return src;
        // A size of 0 gives an empty array, and a negative size makes the array allocation throw.
        int[] out = new int[size * size];
        for (int y = 0; y < size; y++) {
            // Maps an output row to a source row by integer division. For example, size 256 and y
            // = 100 give 100 * 512 / 256 = 200, and size 1024 and y = 1023 give 511.
            int sy = Math.min(SIZE - 1, y * SIZE / size);
            for (int x = 0; x < size; x++) {
                int sx = Math.min(SIZE - 1, x * SIZE / size);
                out[y * size + x] = src[sy * SIZE + sx];
            }
        }
        return out;
    }

    /**
     * Prefix matching ignores case, so "Fox_02" gives "fox", while "seafox" gives "whale" because
     * only the start of the name is tested.
     */
    public static String themeOf(String assetName) {
        if (assetName == null) return "whale";
        // toLowerCase here uses the default locale.
        String n = assetName.toLowerCase();
        if (n.startsWith("fox")) return "fox";
        if (n.startsWith("train")) return "train";
        if (n.startsWith("whale")) return "whale";
        return "whale";
    }

    // ================= 三张主题图 =================

    /** 鲸鱼主题：夜海渐变、星空、月亮、远山、帆、鲸鱼剪影、海面线与远岸灯火。 */
    private void drawWhale() {
        // 背景：纵向渐变
        verticalGradient(
                new float[]{0f, 0.42f, 0.72f, 1f},
                new int[]{0xFF04101D, 0xFF0A2437, 0xFF12455F, 0xFF1D6B85},
                1f);
        // The stars are drawn straight after the background. Everything drawn later, such as the
        // moon and hills, paints over them.
        starField(80, 0xFFE6F7FF, 1);

        // 月亮
        glow(S * 0.75, S * 0.19, S * 0.34, 0xFFFFF1C4, 0.45f);   // 月光晕
        // The glow is drawn first so that the solid disc covers its brightest centre.
        circle(S * 0.75, S * 0.19, S * 0.072, 0xFFFFF7D4, 1f);   // 月盘

        // 水面月影 + 远山
        glow(S * 0.75, S * 0.84, S * 0.18, 0xFFFFF7D4, 0.30f);
        // A tall, faint ellipse under the moon, stretched vertically by ry = 0.20 S against rx =
        // 0.115 S.
        ellipse(S * 0.75, S * 0.84, S * 0.115, S * 0.20, 0xFFFFF7D4, 0.22f);
        PathBuilder mt = new PathBuilder();
        // The path closes along the bottom edge, so the filled area runs from the curve down to y
        // = S.
        mt.moveTo(0, S * 0.76)
          .cubic(S * 0.16, S * 0.66, S * 0.30, S * 0.74, S * 0.45, S * 0.72)
          .cubic(S * 0.62, S * 0.69, S * 0.80, S * 0.77, S * 1.0, S * 0.71)
          .lineTo(S, S).lineTo(0, S).close();
        // blend uses only the RGB bytes of the color, so the 0xEE top byte has no effect; only the
        // float alpha and the coverage control opacity.
        fill(mt, 0xEE05121C, 1f);

        // 帆（纵向渐变填充）
        PathBuilder sail = new PathBuilder();
        sail.moveTo(S * 0.775, S * 0.485)
            .cubic(S * 0.835, S * 0.400, S * 0.900, S * 0.300, S * 0.955, S * 0.295)
            .cubic(S * 0.942, S * 0.385, S * 0.908, S * 0.452, S * 0.874, S * 0.502)
            .cubic(S * 0.908, S * 0.542, S * 0.942, S * 0.612, S * 0.955, S * 0.695)
            .cubic(S * 0.895, S * 0.678, S * 0.832, S * 0.588, S * 0.775, S * 0.515)
            .close();
        // Each row is colored by its position between y = 0.28 S and 0.72 S. Rows above or below
        // that band keep the end colors.
        fillGrad(sail, 0xFF5B93BF, 0xFFA9D2E9, S * 0.28, S * 0.72, 1f);

        // ===== 鲸鱼身体 =====
        PathBuilder body = new PathBuilder();
        body.moveTo(S * 0.10, S * 0.545)
            .cubic(S * 0.115, S * 0.440, S * 0.240, S * 0.365, S * 0.400, S * 0.360)
            .cubic(S * 0.560, S * 0.355, S * 0.700, S * 0.400, S * 0.800, S * 0.475)
            .cubic(S * 0.720, S * 0.600, S * 0.560, S * 0.700, S * 0.400, S * 0.695)
            .cubic(S * 0.245, S * 0.690, S * 0.115, S * 0.630, S * 0.100, S * 0.545)
            .close();
        // The halo goes down before the body, so the body hides its centre and only a rim of light
        // shows around the outline.
        glow(S * 0.45, S * 0.52, S * 0.30, 0xFF7ECDFF, 0.22f);
        fillGrad(body, 0xFF3F6F9E, 0xFFE0F1FB, S * 0.33, S * 0.72, 1f);

        // 鲸鳍
        PathBuilder tail = new PathBuilder();
        tail.moveTo(S * 0.355, S * 0.635)
            .cubic(S * 0.405, S * 0.755, S * 0.335, S * 0.825, S * 0.245, S * 0.800)
            .cubic(S * 0.285, S * 0.720, S * 0.305, S * 0.660, S * 0.355, S * 0.635)
            .close();
        fill(tail, 0xFF3C6B95, 1f);

        // 点睛：深色单眼 + 细笑线
        circle(S * 0.208, S * 0.552, S * 0.014, 0xFF071A24, 1f);
        PathBuilder smile = new PathBuilder();
        smile.moveTo(S * 0.118, S * 0.578)
             .quad(S * 0.172, S * 0.618, S * 0.228, S * 0.598);
        // With SIZE 512 the width is max(1.8, 3.072) = 3.072 px. The smile path is open, so no
        // closing segment is stroked.
        stroke(smile, Math.max(1.8, S * 0.006), 0x73071A24, 1f);

        // 星点
        double[][] deco = {{0.302, 0.305, 0.014}, {0.278, 0.263, 0.011}, {0.327, 0.268, 0.010},
                {0.302, 0.226, 0.008}, {0.254, 0.305, 0.008}, {0.349, 0.308, 0.008}};
        for (double[] d : deco) circle(S * d[0], S * d[1], S * d[2], 0xFFE2F6FF, 0.9f);
        // 海面线
        for (int wave = 0; wave < 3; wave++) {
            // For waves 0 to 2 this gives y = 409.6, 441.3 and 473.1 px. Each wave is also inset
            // 0.05 S further from both sides.
            double y = S * (0.80 + wave * 0.062);
            PathBuilder wv = new PathBuilder();
            wv.moveTo(S * (0.08 + wave * 0.05), y)
              .cubic(S * 0.32, y - S * 0.032, S * 0.62, y + S * 0.032, S * (0.92 - wave * 0.05), y);
            stroke(wv, Math.max(1.5, S * 0.005), 0xFFC4EEFF, 0.14f);
        }
        // 远岸灯火
        for (int i = 0; i < 9; i++) {
            // i % 5 picks the column and i / 5 the row. For example, i = 7 gives x = S * (0.60 +
            // 0.124 − 0.10) ≈ 319.5, y = S * 0.90 = 460.8, and r = S * 0.028 ≈ 14.3.
            double x = S * (0.60 + (i % 5) * 0.062 - (i / 5) * 0.10);
            double y = S * (0.845 + (i / 5) * 0.055);
            double r = S * (0.020 + (i % 3) * 0.008);
            // Each light is a flat ellipse whose vertical radius is 0.36 of its horizontal one.
            ellipse(x, y, r, r * 0.36, 0xFFFFF7D4, 0.18f);
        }
    }

    /** 狐狸主题：林间月夜、两侧树干、坡地、狐狸剪影、蘑菇与草。 */
    private void drawFox() {
        // 背景：纵向渐变
        verticalGradient(
                new float[]{0f, 0.46f, 1f},
                new int[]{0xFF0F2318, 0xFF20492A, 0xFF3F6C2B},
                1f);
        // 月光晕
        glow(S * 0.76, S * 0.13, S * 0.62, 0xFFFFEE9E, 0.55f);

        // Adds a second, warmer and fainter glow layer at the same centre and radius as the glow
        // before it.
        sunGlow(S * 0.76, S * 0.13, S * 0.62);
        // The two trunks mirror each other: one starts just past the left edge and one near the
        // right, with opposite lean.
        trunk(-0.010, 0.105, 0.020);
        trunk(0.895, 0.105, -0.020);
        for(int i=0;i<24;i++){
            // Positions come from modular multiples of i, not randomness. sy takes a remainder mod
            // 701 but divides by 991, so y stays within about the top 0.71 S. For example, i = 5
            // gives sx ≈ 338.4, sy ≈ 204.1 and radius S * 0.026 ≈ 13.3.
            double sx=(i*131%991)/991.0*S;
            double sy=(i*79%701)/991.0*S;
            circle(sx,sy,S*0.012+(i%3)*(S*0.007),0xFFDCF59A,0.20f);
        }
        // 坡地（两层）
        PathBuilder p1 = new PathBuilder();
        p1.moveTo(0, S * 0.755)
          .cubic(S * 0.30, S * 0.715, S * 0.72, S * 0.790, S, S * 0.740)
          .lineTo(S, S).lineTo(0, S).close();
        // The nearer hill is drawn second, at 0.85 alpha, so it overlaps the lower part of the
        // first.
        fill(p1, 0xFF2B4A24, 1f);
        PathBuilder p2 = new PathBuilder();
        p2.moveTo(0, S * 0.900)
          .cubic(S * 0.30, S * 0.860, S * 0.70, S * 0.940, S, S * 0.880)
          .lineTo(S, S).lineTo(0, S).close();
        fill(p2, 0xFF1E381B, 0.85f);

        // === 狐狸剪影 ===
        PathBuilder ear = new PathBuilder();
        // Drawn before body and head, so the shapes drawn later overlap its right end. The light
        // circle at its tip is drawn on top of it right after.
        ear.moveTo(S*0.415, S*0.705).cubic(S*0.265, S*0.755, S*0.175, S*0.620, S*0.262, S*0.535)
           .cubic(S*0.325, S*0.475, S*0.420, S*0.525, S*0.452, S*0.605).close();
        fill(ear, 0xFFC9552A, 1f);
        circle(S*0.268, S*0.548, S*0.040, 0xFFFDF6EF, 1f);
        PathBuilder body = new PathBuilder();
        body.moveTo(S*0.432, S*0.800).cubic(S*0.415, S*0.650, S*0.472, S*0.565, S*0.556, S*0.548)
            .cubic(S*0.600, S*0.605, S*0.622, S*0.685, S*0.602, S*0.800).close();
        fill(body, 0xFFE8703A, 1f);
        ellipse(S*0.545, S*0.675, S*0.046, S*0.078, 0xFFFDF6EF, 1f);
        // The head circle is drawn after the body so it covers where the body meets the head.
        circle(S*0.600, S*0.472, S*0.106, 0xFFE8703A, 1f);
        PathBuilder earTip1 = new PathBuilder();
        earTip1.moveTo(S*0.522, S*0.401).lineTo(S*0.545, S*0.278).lineTo(S*0.618, S*0.374).close();
        fill(earTip1, 0xFFE8703A, 1f);
        PathBuilder earTip2 = new PathBuilder();
        earTip2.moveTo(S*0.652, S*0.383).lineTo(S*0.718, S*0.296).lineTo(S*0.718, S*0.422).close();
        fill(earTip2, 0xFFE8703A, 1f);
        PathBuilder innerEar1 = new PathBuilder();
        // The inner triangles share their apex points with the outer ear triangles and are filled
        // after them, so they sit on top.
        innerEar1.moveTo(S*0.545, S*0.278).lineTo(S*0.578, S*0.343).lineTo(S*0.545, S*0.358).close();
        fill(innerEar1, 0xFF4A2A1E, 1f);
        PathBuilder innerEar2 = new PathBuilder();
        innerEar2.moveTo(S*0.718, S*0.296).lineTo(S*0.718, S*0.348).lineTo(S*0.688, S*0.358).close();
        fill(innerEar2, 0xFF4A2A1E, 1f);
        PathBuilder muzzle = new PathBuilder();
        muzzle.moveTo(S*0.662, S*0.468).quad(S*0.752, S*0.472, S*0.748, S*0.516)
              .quad(S*0.702, S*0.548, S*0.662, S*0.522).close();
        fill(muzzle, 0xFFFDF6EF, 1f);
        circle(S*0.746, S*0.508, S*0.015, 0xFF33211A, 1f);
        PathBuilder m = new PathBuilder();
        // An open curve that is stroked rather than filled, because a filled shape would need at
        // least three points and a closed outline.
        m.moveTo(S*0.641, S*0.455).quad(S*0.673, S*0.432, S*0.706, S*0.458);
        stroke(m, Math.max(1.6, S*0.008), 0xFF33211A, 1f);

        // mush 的坐标/尺寸是相对 SIZE 的比例
        mush(0.695, 0.845, 0.045, 0xFFE8B36A, 0xFFF3D9B0);
        mush(0.145, 0.905, 0.032, 0xFFD98F5A, 0xFFF0D2B4);
        for(int i=0;i<14;i++){
            // There are 14 blades spaced 0.07 S apart, from x ≈ 20.5 up to ≈ 486.4. Each one
            // starts at the bottom edge y = S.
            double x=S*(0.04+i*0.07);
            double y=S*(0.800+(i%3)*0.030);
            PathBuilder grass=new PathBuilder();
            grass.moveTo(x,S).quad(x+S*0.012,y+S*0.040,x+S*0.030,y);
            stroke(grass,Math.max(1.5,S*0.006),0xFF78B24A,0.55f);
        }
    }

    /** 火车主题：对角渐变夜空、光带与铁轨弧线、火车车身/车窗/车轮、烟团、站台与草。 */
    private void drawTrain() {
        // 背景：对角渐变
        diagonalGradient(0xFF160B33, 0xFF33206E, 0xFF0D6F66);
        // 星点（铺底）
        starField(90, 0xFFF2EAFF, 3);

        // 斜向光带 + 铁轨弧线
        fillBandRot(S * 0.5, S * 0.36, S * 0.75, S * 0.16, -0.35, 0xFFC8B4FF, 0.22f);
        PathBuilder s0 = new PathBuilder();
        // The centre lies below the canvas at y = 1.42 S, so only the upper part of the 41-point
        // arc falls on screen.
        s0.arc(S * 0.50, S * 1.42, S * 0.95, 3.707079331235956, 5.717698629533424, 40);
        stroke(s0, Math.max(2.0, S * 0.009), 0xFFFFC75F, 0.42f);
        PathBuilder s1 = new PathBuilder();
        s1.arc(S * 0.50, S * 1.50, S * 1.02, 3.7699111843077517, 5.654866776461628, 40);
        stroke(s1, Math.max(2.0, S * 0.008), 0xFFFFC75F, 0.20f);
        // 枕木（径向短线）
        for (int i = 0; i < 7; i++) {
            // There are 7 radial segments, each 0.09 rad apart, between radii 0.94 S and 1.03 S,
            // around the same centre as s0.
            double ang = 3.8955748904513436 + i * 0.09;
            double r0 = S * 0.94, r1 = S * 1.03;
            PathBuilder rail = new PathBuilder();
            rail.moveTo(S * 0.5 + Math.cos(ang) * r0, S * 1.42 + Math.sin(ang) * r0)
                .lineTo(S * 0.5 + Math.cos(ang) * r1, S * 1.42 + Math.sin(ang) * r1);
            stroke(rail, Math.max(2.0, S * 0.008), 0xFF8C78D2, 0.45f);
        }
        // 站台光晕
        glow(S * 0.50, S * 0.55, S * 0.42, 0xFFFFC75F, 0.30f);

        // ===== 火车车身 =====
        PathBuilder body = new PathBuilder();
        body.roundRect(S * 0.19, S * 0.475, S * 0.62, S * 0.155, S * 0.035);
        // The colors change over the body's height, from about y = 225 to 328 px.
        fillGrad(body, 0xFFFFD98A, 0xFFE3A13A, S * 0.44, S * 0.64, 1f);
        PathBuilder belt = new PathBuilder();
        belt.moveTo(S * 0.215, S * 0.474).lineTo(S * 0.790, S * 0.474);
        stroke(belt, Math.max(1.6, S * 0.007), 0xFFFFF7DC, 0.85f);
        // 玻璃窗（3）
        for (int i = 0; i < 3; i++) {
            // i = 0 to 2 gives left edges of about 120.3, 185.9 and 251.4 px, each window 39.9 px
            // wide.
            double wx = S * (0.235 + i * 0.128), wy = S * 0.505, ww = S * 0.078, wh = S * 0.062;
            PathBuilder win = new PathBuilder();
            win.roundRect(wx, wy, ww, wh, S * 0.012);
            // The glow is drawn before the window fill, so the pane covers its centre and light
            // spills only past the edges.
            glow(wx + ww / 2, wy + wh / 2, ww * 0.9, 0xFFFFFBE3, 0.35f);
            fill(win, 0xFFFFFBE3, 1f);
        }
        // 烟囱
        fillRect(S * 0.735, S * 0.415, S * 0.058, S * 0.062, 0xFFB9762B, 1f);
        // A wider, shorter rectangle over the top of the first one.
        fillRect(S * 0.723, S * 0.402, S * 0.082, S * 0.022, 0xFFB9762B, 1f);
        // 车轮
        for (double wx : new double[]{0.29, 0.47, 0.70}) {
            // A dark disc first, then a smaller amber disc blended on top of it.
            circle(S * wx, S * 0.648, S * 0.033, 0xFF2B1C3F, 1f);
            circle(S * wx, S * 0.648, S * 0.013, 0xFFFFC75F, 0.65f);
        }
        // 烟团（渐散）
        for (int i = 0; i < 16; i++) {
            // The puffs rise and drift right as i grows. For i = 15, x = S * 0.975, y = S * 0.055
            // and alpha = max(0.10, 0.12) = 0.12.
            double sx = S * (0.765 + i * 0.014 + (i % 3) * 0.008);
            double sy = S * (0.385 - i * 0.022);
            double r = S * 0.016 + (i % 4) * (S * 0.007);
            circle(sx, sy, r, 0xFFF6ECFF, Math.max(0.10f, 0.45f - i * 0.022f));
        }
        // 站台前沿
        PathBuilder plat = new PathBuilder();
        plat.moveTo(0, S).lineTo(0, S * 0.82)
            .cubic(S * 0.20, S * 0.74, S * 0.36, S * 0.86, S * 0.55, S * 0.84)
            .cubic(S * 0.74, S * 0.82, S * 0.88, S * 0.88, S, S * 0.83)
            .lineTo(S, S).close();
        // Covers the lower part of the scene, including the wheel bottoms, at 0.75 alpha.
        fill(plat, 0xFF0A081A, 0.75f);

        // ===== 站台草 =====
        for (int i = 0; i < 18; i++) {
            double gx = S * (0.02 + i * 0.055);
            // The height steps through four values by i % 4. The control point rises 1.6 times
            // higher than the blade tip, which makes the blade curve.
            double gh = S * (0.030 + (i % 4) * 0.012);
            PathBuilder g = new PathBuilder();
            g.moveTo(gx, S).quad(gx + S * 0.020, S - gh * 1.6, gx + S * 0.045, S - gh);
            stroke(g, Math.max(1.6, S * 0.007), 0xFF07101F, 0.85f);
        }
    }

    // ================= int[] 像素缓冲上的图元（带 alpha 写入）=================

    private void blend(int idx, int color, float alpha) {
        // Zero or negative alpha leaves the pixel untouched, and alpha above 1 is treated as 1.
        if (alpha <= 0f) return;
        if (alpha > 1f) alpha = 1f;
        int d = px[idx];
        float a = alpha, ia = 1f - a;
        // Only the low 24 bits of color are used. The +0.5f rounds to nearest, so 255 over 0 at
        // alpha 0.5 gives 128.
        int b = (int)((color & 0xFF) * a + (d & 0xFF) * ia + 0.5f);
        int g = (int)(((color >> 8) & 0xFF) * a + ((d >> 8) & 0xFF) * ia + 0.5f);
        int r = (int)(((color >> 16) & 0xFF) * a + ((d >> 16) & 0xFF) * ia + 0.5f);
        // The output alpha is always 0xFF whatever the inputs, so the buffer stays opaque.
        px[idx] = (0xFF << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * stops must rise from 0 to 1 and line up one-to-one with colors. The whole row gets one
     * color.
     */
    private void verticalGradient(float[] stops, int[] colors, float alpha) {
        for (int y = 0; y < SIZE; y++) {
            float t = y / (float)(SIZE - 1);
            int c;
            int idx = 0;
            while (idx < stops.length - 2 && t > stops[idx + 1]) idx++;
            float span = stops[idx + 1] - stops[idx];
            // If two stops are equal, the span is zero and frac becomes 0, so there is no division
            // by zero.
            float frac = span <= 0f ? 0f : (t - stops[idx]) / span;
            if (frac < 0) frac = 0; if (frac > 1) frac = 1;
            c = lerpC(colors[idx], colors[idx + 1], frac);
            int row = y * SIZE;
            for (int x = 0; x < SIZE; x++) blend(row + x, c, alpha);
        }
    }

    private void diagonalGradient(int c1, int c2, int c3) {
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
            // t is 0 at the top-left pixel and 1 at the bottom-right. c2 falls on the
            // anti-diagonal x + y = 511.
            float t = (x + y) / (float)(2 * (SIZE - 1));
            int c = t < 0.5f ? lerpC(c1, c2, t * 2f) : lerpC(c2, c3, (t - 0.5f) * 2f);
            blend(y * SIZE + x, c, 1f);
        }
    }

    /**
     * A fixed warm color at 0.18, layered on top of whatever the caller already drew.
     */
    private void sunGlow(double cx, double cy, double r) {
        glow(cx, cy, r, 0xFFFFD87C, 0.18f);
    }

    /** 径向光晕（中心实 → 边缘透明），几何按 float 精度计算。 */
    private void glow(double cx, double cy, double r, int color, float maxAlpha) {
        float fx = (float) cx, fy = (float) cy, fr = (float) r;
        if (fr <= 0f) return;
        // The bounding box is clamped to the buffer, so glows that reach past the edges only touch
        // pixels that exist.
        int x0 = clampI((int) Math.floor(fx - fr)), x1 = clampI((int) Math.ceil(fx + fr));
        int y0 = clampI((int) Math.floor(fy - fr)), y1 = clampI((int) Math.ceil(fy + fr));
        float inv = 1f / fr;
        for (int y = y0; y <= y1; y++) {
            double dy = (y + 0.5 - fy);
            for (int x = x0; x <= x1; x++) {
                double dx = (x + 0.5 - fx);
                double d = Math.sqrt(dx * dx + dy * dy) * inv;
                if (d >= 1.0) continue;
                float a = (float) (1.0 - d);
                // The alpha falls off as the square of (1 − d). At half the radius that gives 0.25
                // * maxAlpha.
                blend(y * SIZE + x, color, maxAlpha * a * a);
            }
        }
    }

    private void circle(double cx, double cy, double r, int color, float alpha) {
        ellipse(cx, cy, r, r, color, alpha);
    }

    /** 抗锯齿椭圆，几何按 float 精度计算。 */
    private void ellipse(double cx, double cy, double rx, double ry, int color, float alpha) {
        float fx = (float) cx, fy = (float) cy, frx = (float) rx, fry = (float) ry;
        if (frx <= 0f || fry <= 0f) return;
        // The one-pixel padding leaves room for the soft edge around the shape.
        int x0 = clampI((int) Math.floor(fx - frx - 1f)), x1 = clampI((int) Math.ceil(fx + frx + 1f));
        int y0 = clampI((int) Math.floor(fy - fry - 1f)), y1 = clampI((int) Math.ceil(fy + fry + 1f));
        float m = Math.min(frx, fry);
        for (int y = y0; y <= y1; y++) {
            double dy = (y + 0.5 - fy) / fry;
            for (int x = x0; x <= x1; x++) {
                double dx = (x + 0.5 - fx) / frx;
                double d = Math.sqrt(dx * dx + dy * dy);
                // The normalised distance is scaled by the smaller radius to get roughly pixels
                // from the edge, and +0.5 centres the fade on that edge. For r = 10, d = 0.95
                // gives coverage 1, d = 1.0 gives 0.5, and d = 1.05 gives 0.
                float cov = (float) ((1.0 - d) * m + 0.5);
                if (cov <= 0f) continue;
                if (cov > 1f) cov = 1f;
                blend(y * SIZE + x, color, cov * alpha);
            }
        }
    }

    private void fillRect(double x, double y, double w, double h, int color, float alpha) {
        // Both ends are inclusive and there is no edge smoothing. For example, x = 376.32 with w =
        // 29.7 covers columns 376 to 407.
        int x0 = clampI((int) Math.floor(x)), x1 = clampI((int) Math.ceil(x + w));
        int y0 = clampI((int) Math.floor(y)), y1 = clampI((int) Math.ceil(y + h));
        for (int yy = y0; yy <= y1; yy++) for (int xx = x0; xx <= x1; xx++)
            blend(yy * SIZE + xx, color, alpha);
    }

    /**
     * Passing the same color twice makes fillGrad skip the gradient, so the y0g and y1g of 0 are
     * never read.
     */
    private void fill(PathBuilder pb, int color, float alpha) { fillGrad(pb, color, color, 0, 0, alpha); }

    /**
     * Per-column coverage for the current row, shared by every fillGrad call on this instance.
     * Each row clears only the columns from xStart to xEnd.
     */
    private final float[] cov = new float[SIZE];
    /**
     * Holds the x crossings of one sample line. Crossings beyond 256 are dropped.
     */
    private final double[] cross = new double[256];

    /** 扫描线抗锯齿填充，支持按 y 的线性纵向渐变。 */
    private void fillGrad(PathBuilder pb, int cTop, int cBot, double y0g, double y1g, float alpha) {
        int n = pb.n;
        // Fewer than three points cannot enclose any area.
        if (n < 3) return;
        double minY = pb.ys[0], maxY = pb.ys[0], minX = pb.xs[0], maxX = pb.xs[0];
        for (int i = 1; i < n; i++) {
            if (pb.ys[i] < minY) minY = pb.ys[i];
            if (pb.ys[i] > maxY) maxY = pb.ys[i];
            if (pb.xs[i] < minX) minX = pb.xs[i];
            if (pb.xs[i] > maxX) maxX = pb.xs[i];
        }
        int yStart = clampI((int) Math.floor(minY)), yEnd = clampI((int) Math.ceil(maxY));
        int xStart = clampI((int) Math.floor(minX)), xEnd = clampI((int) Math.ceil(maxX));
        if (xStart > xEnd) return;
        // Three sample lines per pixel row give vertical smoothing. Each line adds up to 1/3
        // coverage per pixel.
        final int rows = 3;
        boolean gradient = cTop != cBot;
        for (int y = yStart; y <= yEnd; y++) {
            Arrays.fill(cov, xStart, xEnd + 1, 0f);
            for (int s = 0; s < rows; s++) {
                double sy = y + (s + 0.5) / rows;
                int cnt = 0;
                // j starts at n − 1, so the edge from the last point back to the first is always
                // included, whether or not close() was called.
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    double yi = pb.ys[i], yj = pb.ys[j];
                    // A half-open test counts a vertex shared by two edges only once. Horizontal
                    // edges never pass, which also prevents division by zero in the next line.
                    if ((yi <= sy && yj > sy) || (yj <= sy && yi > sy)) {
                        if (cnt < cross.length)
                            cross[cnt++] = pb.xs[i] + (sy - yi) / (yj - yi) * (pb.xs[j] - pb.xs[i]);
                    }
                }
                if (cnt < 2) continue;
                // An insertion sort, which is suited to the few crossings a sample line usually
                // has.
                for (int i = 1; i < cnt; i++) {
                    double v = cross[i]; int k = i - 1;
                    while (k >= 0 && cross[k] > v) { cross[k + 1] = cross[k]; k--; }
                    cross[k + 1] = v;
                }
                // Crossings are paired first-second, third-fourth and so on, so the fill follows
                // the even-odd rule.
                for (int i = 0; i + 1 < cnt; i += 2) {
                    double a = Math.max(cross[i], xStart), b = Math.min(cross[i + 1], xEnd + 1);
                    if (b <= a) continue;
                    int px0 = (int) Math.floor(a), px1 = (int) Math.ceil(b);
                    for (int x = px0; x < px1; x++) {
                        // Adds the exact fraction of each pixel the span covers. A span from 10.25
                        // to 12.5 adds 0.25, 1/3 and 1/6 to pixels 10, 11 and 12.
                        double ta = Math.max(a, x), tb = Math.min(b, x + 1);
                        if (tb > ta) cov[x] += (float) ((tb - ta) / rows);
                    }
                }
            }
            int rowCol = cTop;
            if (gradient) {
                // One color per row. For the whale body, y0g ≈ 169 and y1g ≈ 369, so row 269 gets
                // t ≈ 0.50.
                double t = y1g > y0g ? (y - y0g) / (y1g - y0g) : 0.0;
                if (t < 0) t = 0; if (t > 1) t = 1;
                rowCol = lerpC(cTop, cBot, (float) t);
            }
            int rowBase = y * SIZE;
            for (int x = xStart; x <= xEnd; x++) {
                float c = cov[x];
                if (c <= 0f) continue;
                // Overlapping spans can add up to more than 1.
                if (c > 1f) c = 1f;
                blend(rowBase + x, rowCol, c * alpha);
            }
        }
    }

    /** 抗锯齿描线（PathBuilder 路径拆段印圆）。 */
    private void stroke(PathBuilder pb, double width, int color, float alpha) {
        if (pb.n < 2) {
            // A single point draws one dot of the stroke width; an empty path draws nothing.
            if (pb.n == 1) circle(pb.xs[0], pb.ys[0], (float) width / 2.0, color, alpha);
            return;
        }
        // The radius is at least 0.6 px, so even very thin strokes stay visible.
        float half = Math.max(0.6f, (float) width / 2f);
        for (int i = 1; i < pb.n; i++) {
            double x0 = pb.xs[i - 1], y0 = pb.ys[i - 1];
            double x1 = pb.xs[i], y1 = pb.ys[i];
            double len = Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
            // Stamps a circle every 0.35 px or less. A 10 px segment gets 29 steps, which is 30
            // stamps. Each stamp blends again, so overlapping stamps show stronger than the alpha
            // argument alone.
            int steps = Math.max(1, (int) Math.ceil(len / 0.35));
            for (int s = 0; s <= steps; s++) {
                double t = s / (double) steps;
                double x = x0 + (x1 - x0) * t, y = y0 + (y1 - y0) * t;
                circle(x, y, half, color, alpha);
            }
        }
    }

    /** 旋转带状渐隐光带。 */
    private void fillBandRot(double cx, double cy, double halfLen, double halfW,
                             double angle, int color, float alpha) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        // The bounding box uses half of the band's diagonal, so any rotation of the band fits
        // inside it.
        double reach = Math.sqrt(halfLen * halfLen + halfW * halfW);
        int x0 = clampI((int) (cx - reach)), x1 = clampI((int) (cx + reach));
        int y0 = clampI((int) (cy - reach)), y1 = clampI((int) (cy + reach));
        for (int y = y0; y <= y1; y++) {
            double py = y + 0.5 - cy;
            for (int x = x0; x <= x1; x++) {
                double px2 = x + 0.5 - cx;
                // u is the distance along the band axis and v the distance across it. Both come
                // from rotating the pixel offset by −angle.
                double u = px2 * cos + py * sin, v = -px2 * sin + py * cos;
                if (Math.abs(u) > halfLen || Math.abs(v) > halfW) continue;
                // The alpha fades linearly across the width and over the last 24 px at each end.
                // For halfLen 384 and |u| = 372 the end factor is 0.5.
                float a = (float) (1 - Math.abs(v) / halfW) * alpha
                        * Math.max(0f, (float) Math.min(1.0, (halfLen - Math.abs(u)) / 24.0));
                blend(y * SIZE + x, color, a);
            }
        }
    }

    private void starField(int n, int color, int seed) {
        for (int i = 0; i < n; i++) {
            // For i = 1 and seed 1, sx = 134 / 997 * 512 ≈ 68.8 and sy = 114 / 991 * 512 ≈ 58.9.
            double sx = ((i * 97 + seed * 37) % 997) / 997.0 * S;
            double sy = ((i * 53 + seed * 61) % 991) / 991.0 * S;
            // The radius runs from about 0.82 px to 2.82 px in four steps by i % 4. The alpha runs
            // from 0.18 to 0.72.
            double sr = S * 0.0016 + (i % 4) * (S * 0.0013);
            float sa = 0.18f + ((i * 41) % 55) / 100f;
            glow(sx, sy, sr * 3.2, color, sa * 0.55f);   // 柔光晕
            circle(sx, sy, sr, color, sa);
        }
    }

    /** 树干剪影（参数是相对 SIZE 的比例）。 */
    private void trunk(double top, double width, double lean) {
        PathBuilder tb = new PathBuilder();
        // top is the left x fraction at the bottom edge. The top edge spans top − 0.35 width to
        // top + 0.65 width, and lean shifts both control points. Parts off the canvas are clipped
        // by the fill.
        tb.moveTo(S * top, S)
          .quad(S * (top + lean), S * 0.46, S * (top - 0.35 * width), 0)
          .lineTo(S * (top + 0.65 * width), 0)
          .quad(S * (top + width + lean), S * 0.46, S * (top + width), S)
          .close();
        fill(tb, 0xE00A1A10, 1f);
    }

    /** 蘑菇：梯形菌柄 + 半椭圆菌伞（参数是相对 SIZE 的比例）。 */
    private void mush(double cx, double baseY, double capSize, int capColor, int stemColor) {
        PathBuilder st = new PathBuilder();
        // A trapezoid whose half-width is 0.22 capSize at the base and 0.16 capSize at the top.
        st.moveTo(S * (cx - capSize * 0.22), S * baseY)
          .lineTo(S * (cx - capSize * 0.16), S * (baseY - capSize * 0.9))
          .lineTo(S * (cx + capSize * 0.16), S * (baseY - capSize * 0.9))
          .lineTo(S * (cx + capSize * 0.22), S * baseY).close();
        fill(st, stemColor, 1f);
        PathBuilder cap = new PathBuilder();
        cap.moveTo(S * (cx - capSize), S * (baseY - capSize * 0.85));
        // Angles from π to 2π have a negative sine, so the points trace the upper half from left
        // to right. close() then adds the flat underside.
        cap.ellipseArc(S * cx, S * (baseY - capSize * 0.85), S * capSize, S * (capSize * 0.62),
                Math.PI, Math.PI * 2, 24);
        cap.close();
        fill(cap, capColor, 1f);
    }

    /** 胶片颗粒（确定性噪点）。 */
    private void grain(float amount) {
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
            // Each pixel gets an integer hash of its coordinates, so the grain pattern is the same
            // on every render.
            int h = (x * 73856093) ^ (y * 19349663);
            h = (h ^ (h >>> 13)) * 1540483477;
            int n = ((h ^ (h >>> 15)) & 0xFF);
            // The low 8 bits are mapped to an offset from −amount to +amount; with amount 6 that
            // is −6 to +6. The same offset goes to r, g and b, so it changes brightness only.
            float d = (n / 255f - 0.5f) * 2f * amount;
            int i = y * SIZE + x, c = px[i];
            int r = clamp255((int) (((c >> 16) & 0xFF) + d));
            int gg = clamp255((int) (((c >> 8) & 0xFF) + d));
            int b = clamp255((int) ((c & 0xFF) + d));
            px[i] = (0xFF << 24) | (r << 16) | (gg << 8) | b;
        }
    }

    /** 暗角（距离按 0.72·SIZE 归一化）。 */
    private void vignette(float strength) {
        // maxD is the fixed number 0.72 × 512, matching the current SIZE.
        double cx = SIZE / 2.0, cy = SIZE / 2.0, maxD = 368.64;
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
            double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
            double d = Math.sqrt(dx * dx + dy * dy) / maxD;
            // Pixels within 0.55 of maxD from the centre are left untouched.
            if (d <= 0.55) continue;
            // A corner pixel has d ≈ 0.980, giving ((0.980 − 0.55) / 0.45)^1.6 ≈ 0.930 and a =
            // 0.30 * 0.930 ≈ 0.279.
            float a = (float) (strength * Math.pow((d - 0.55) / 0.45, 1.6));
            if (a <= 0f) continue;
            if (a > 0.85f) a = 0.85f;
            blend(y * SIZE + x, 0xFF04060C, a);
        }
    }

    // ================= 小工具 =================

    private static int clamp255(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }
    /**
     * Every primitive clamps its bounding box with this, so loop indices stay between 0 and SIZE −
     * 1.
     */
    private static int clampI(int v) { return v < 0 ? 0 : (v > SIZE - 1 ? SIZE - 1 : v); }

    private static int lerpC(int c1, int c2, float f) {
        int a1 = c1 >>> 24, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int a2 = c2 >>> 24, r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        // All four channels are interpolated and rounded. For example, 0 to 255 at f = 0.5 gives
        // 128. Callers keep f within 0 to 1.
        int a = (int) (a1 + (a2 - a1) * f + 0.5f);
        int r = (int) (r1 + (r2 - r1) * f + 0.5f);
        int g = (int) (g1 + (g2 - g1) * f + 0.5f);
        int b = (int) (b1 + (b2 - b1) * f + 0.5f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // ================= 路径缓冲 =================

    /** 纯 Java 路径缓冲（曲线展平为折线点）。 */
    static final class PathBuilder {
        /**
         * Room for 8000 points. pt, arc and ellipseArc silently drop any points past that.
         */
        final double[] xs = new double[8000];
        final double[] ys = new double[8000];
        int n = 0;
        /**
         * The pen position that quad and cubic use as their starting point.
         */
        double cx, cy;

        /**
         * Only appends a point; it does not start a separate subpath, so all points form one
         * polygon.
         */
        PathBuilder moveTo(double x, double y) { pt(x, y); cx = x; cy = y; return this; }

        PathBuilder lineTo(double x, double y) { pt(x, y); cx = x; cy = y; return this; }

        PathBuilder quad(double c1x, double c1y, double x, double y) {
            double x0 = cx, y0 = cy, steps = 14;
            // i starts at 1 because the start point is already in the list; each quad appends 14
            // points.
            for (int i = 1; i <= steps; i++) {
                double t = i / steps, it = 1 - t;
                double ax = it * it * x0 + 2 * it * t * c1x + t * t * x;
                double ay = it * it * y0 + 2 * it * t * c1y + t * t * y;
                pt(ax, ay);
            }
            cx = x; cy = y; return this;
        }

        PathBuilder cubic(double c1x, double c1y, double c2x, double c2y, double x, double y) {
            double x0 = cx, y0 = cy, steps = 18;
            // Each cubic appends 18 points, excluding the start.
            for (int i = 1; i <= steps; i++) {
                double t = i / steps, it = 1 - t;
                double ax = it * it * it * x0 + 3 * it * it * t * c1x
                        + 3 * it * t * t * c2x + t * t * t * x;
                double ay = it * it * it * y0 + 3 * it * it * t * c1y
                        + 3 * it * t * t * c2y + t * t * t * y;
                pt(ax, ay);
            }
            cx = x; cy = y; return this;
        }

        /**
         * Angles are in radians with y pointing down, so rising angles turn clockwise on screen.
         * It appends steps + 1 points, including the start angle.
         */
        PathBuilder arc(double centerX, double centerY, double radius, double startAngle, double endAngle, int steps) {
            for (int i = 0; i <= steps; i++) {
                double a = startAngle + (endAngle - startAngle) * i / steps;
                if (n < xs.length) {
                    xs[n] = centerX + Math.cos(a) * radius;
                    ys[n] = centerY + Math.sin(a) * radius;
                    n++;
                }
            }
            // The pen is set to the exact arc end, so a following quad or cubic starts there.
            cx = centerX + Math.cos(endAngle) * radius;
            cy = centerY + Math.sin(endAngle) * radius;
            return this;
        }

        /**
         * Works the same as arc but with separate x and y radii.
         */
        PathBuilder ellipseArc(double centerX, double centerY, double radiusX, double radiusY, double startAngle, double endAngle, int steps) {
            for (int i = 0; i <= steps; i++) {
                double a = startAngle + (endAngle - startAngle) * i / steps;
                if (n < xs.length) {
                    xs[n] = centerX + Math.cos(a) * radiusX;
                    ys[n] = centerY + Math.sin(a) * radiusY;
                    n++;
                }
            }
            cx = centerX + Math.cos(endAngle) * radiusX;
            cy = centerY + Math.sin(endAngle) * radiusY;
            return this;
        }

        PathBuilder roundRect(double x, double y, double w, double h, double radius) {
            // The radius is limited to half the shorter side. For the train body, min(17.92,
            // 39.68) = 17.92.
            double r = Math.min(radius, Math.min(w, h) / 2.0);
            // Traces the outline clockwise on screen from the top edge, with 9 points per corner.
            // There is no close() call; fillGrad still joins the last point back to the first.
            moveTo(x + r, y).lineTo(x + w - r, y);
            arc(x + w - r, y + r, r, -Math.PI / 2.0, 0.0, 8);
            lineTo(x + w, y + h - r);
            arc(x + w - r, y + h - r, r, 0.0, Math.PI / 2.0, 8);
            lineTo(x + r, y + h);
            arc(x + r, y + h - r, r, Math.PI / 2.0, Math.PI, 8);
            lineTo(x, y + r);
            arc(x + r, y + r, r, Math.PI, Math.PI * 1.5, 8);
            return this;
        }

        /**
         * Appends a copy of the first point. That matters for stroke, which only draws the closing
         * segment if this point is present.
         */
        PathBuilder close() { if (n > 0) { pt(xs[0], ys[0]); cx = xs[0]; cy = ys[0]; } return this; }

        private void pt(double x, double y) {
            // Points past the capacity are ignored without any error.
            if (n < xs.length) { xs[n] = x; ys[n] = y; n++; }
        }
    }
}
