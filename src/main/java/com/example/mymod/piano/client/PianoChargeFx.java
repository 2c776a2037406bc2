package com.example.mymod.piano.client;

import com.example.mymod.piano.PianoCharge;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The charging and cast effects of the piano notes: beams converging on the wielder's
 * hand while a note is charged, a stage glyph and a flash ring when the stage grows,
 * flying notes with a trail, bursts of rings, and fermatas over held entities.
 *
 * <p><b>First person, self only.</b> The beams start on an arc in front of the camera
 * and fade before they reach the hand, the stage glyph is not drawn, and the glow and
 * the flash ring are smaller and dimmer.
 */
final class PianoChargeFx {

    // Цвет заряда: тёплый свет.
    private static final float R = 1.0f, G = 0.93f, B = 0.76f;

    private PianoChargeFx() {
    }

    /** Рисует все эффекты заряда относительно точки origin. */
    static void draw(PianoLight.Pen pen, Vec3 origin, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float now = PianoChargeClient.now(partialTick);

        // Заряды игроков.
        for (var entry : PianoChargeClient.CHARGES.entrySet()) {
            Entity other = mc.f_91073_.m_6815_(entry.getKey());
            // Keys that do not resolve to a player in the current level are skipped.
            if (!(other instanceof Player wielder)) continue;
            charging(pen, origin, wielder, entry.getValue(), now, partialTick);
        }

        // Ноты в полёте; остановившиеся не рисуются.
        for (PianoChargeClient.Flight flight : PianoChargeClient.FLIGHTS) {
            if (flight.stopped != null) continue;
            flight(pen, origin, flight, now);
        }

        // Взрывы.
        for (PianoChargeClient.Burst burst : PianoChargeClient.BURSTS) {
            burst(pen, origin, burst, now);
        }

        // Паузы над замершими сущностями.
        for (var entry : PianoChargeClient.HELD.entrySet()) {
            Entity holding = mc.f_91073_.m_6815_(entry.getKey());
            if (holding == null) continue;
            // The entry value is an end time, and the pause fades over the last 8 units. With 4
            // left, fade is 0.5 and the glyph sits 0.2 higher.
            float fade = Mth.m_14036_((entry.getValue() - now) / 8.0f, 0f, 1f);
            if (fade <= 0f) continue;
            // Пауза над головой: по мере угасания поднимается выше.
            Vec3 zt = holding.m_20318_(partialTick).m_82520_(0, holding.m_20206_() + 0.45 + 0.4 * (1 - fade), 0);
            facing(pen, PianoNoteGlyph.FERMATA, rel(zt, origin), 0.13f, 0.30f, fade);
        }
    }

    private static void charging(PianoLight.Pen pen, Vec3 origin, Player player,
                                 PianoChargeClient.Charge charge, float now, float partialTick) {
        // The envelope rises over 5 units from start and falls over 3 from release. A negative
        // released means the note is still held.
        float envelope = PianoChargeClient.smooth((now - charge.start) / 5f)
                * (charge.released < 0
                ? 1f
                : 1f - PianoChargeClient.smooth((now - charge.released) / 3f));
        if (envelope <= 0f) return;
        float progress = PianoChargeClient.progress(charge, now);

        Minecraft mc = Minecraft.m_91087_();
        // Свой заряд от первого лица: пучки начинаются у точки перед камерой.
        boolean firstPerson = player == mc.m_91288_()
                && mc.f_91066_.m_92176_().m_90612_();
        Vec3 hand = PianoChargeClient.tip(player, partialTick);
        // Горизонтальные оси по yaw игрока.
        float yaw = player.m_5675_(partialTick) * 0.017453292f;
        // right and forward are horizontal unit vectors at right angles to each other, since their
        // dot product is zero.
        Vec3 right = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        Vec3 forward = new Vec3(-Mth.m_14089_(yaw), 0, -Mth.m_14031_(yaw));
        Vec3 chest = player.m_20299_(partialTick).m_82520_(0, -0.3, 0);
        // In first person, the end point is 3.2 along the view from the eye. Otherwise it is 1.1
        // against right from the chest.
        Vec3 endFar = firstPerson
                ? player.m_20299_(partialTick).m_82549_(player.m_20252_(partialTick).m_82490_(3.2))
                : chest.m_82549_(right.m_82490_(-1.1));
        // От первого лица пучки тоньше и тусклее.
        float scale = firstPerson ? 0.45f : 1f;
        float baseRadius = firstPerson ? 2.4f : 1.5f;
        float radiusNow = baseRadius + 0.5f * progress;
        // Число пучков растёт с зарядом.
        int gold = firstPerson ? 8 + Math.round(16 * progress) : 10 + Math.round(26 * progress);

        Vector3f tipRel = rel(hand, origin);

        float spread = firstPerson ? 1.25f : 1.45f;
        for (int i = 0; i < gold; i++) {
            // Adding 0.5 centres each sample, so u never reaches 0 or 1. With gold=8 it runs from
            // 0.0625 to 0.9375.
            float u = (i + 0.5f) / gold;
            float t = Mth.m_14179_(u, -1f, 1f) * spread;             // от одного крылышка к другому
            Vec3 p;
            if (firstPerson) {
                // Начала пучков — дугой вокруг точки перед камерой.
                p = endFar.m_82549_(forward.m_82490_(Mth.m_14031_(t) * radiusNow))
                        .m_82520_(0, Mth.m_14089_(t) * radiusNow * 0.85, 0);
            } else {
                // Начала пучков разбросаны вокруг точки у игрока.
                float tn = (i * 0.618034f % 1f * 2f - 1f) * 1.9f;
                // Both tn and r depend only on i. When gold grows, the existing beams keep their
                // starts and new ones are added without moving them.
                float r = 0.15f + 1.2f * ((i * 0.381966f + 0.2f) % 1f);
                Vec3 off = right.m_82490_(-Mth.m_14089_(tn) * Mth.m_14089_(r))
                        .m_82549_(forward.m_82490_(Mth.m_14031_(tn) * Mth.m_14089_(r)))
                        .m_82520_(0, Mth.m_14031_(r), 0);   // > 0: «крылышки» смотрят вверх
                p = chest.m_82549_(right.m_82490_(-0.3))
                        .m_82549_(off.m_82490_(radiusNow * 1.15f));
            }
            // Последние пучки плавно проявляются по мере роста их числа.
            float shape = Mth.m_14036_((gold - i) / 2f, 0f, 1f);
            // The shape term makes new beams fade in. With i=gold-1, (gold-i)/2 gives 0.5, and
            // every earlier beam gets 1.
            float base = envelope * shape * (0.22f + 0.5f * progress) * scale;
            if (base <= 0.01f) continue;
            // Поперечное направление, вдоль которого волнится пучок.
            Vec3 e = new Vec3(-Mth.m_14089_(t), Mth.m_14031_(t) * 0.4, 0).m_82541_();
            Vec3 aSpread = forward.m_82490_(e.f_82479_).m_82520_(0, e.f_82480_, 0);
            float phase = now * (1.7f + 0.13f * (i % 7)) + i * 1.3f;
            // Amplitude falls from 0.08 at progress 0 to 0.044 at progress 1.
            float amplitude = 0.06f * (1f - 0.6f * progress) + 0.02f;
            float width = (0.006f + 0.004f * progress) * scale;
            Vector3f previous = null;
            int steps = 10;
            // The wave term sin(pi*s) is zero at s=0 and s=1, so each beam starts exactly at p and
            // ends exactly at the hand. There are eleven points, which make ten segments.
            for (int step = 0; step <= steps; step++) {
                float s = step / (float) steps;
                Vec3 point = p.m_165921_(hand, s)
                        .m_82549_(aSpread.m_82490_(Mth.m_14031_(3.1415927f * s) * amplitude
                                * Mth.m_14031_(phase)));
                Vector3f current = rel(point, origin);
                if (previous != null) {
                    // Вблизи руки ярко, к дальнему концу тает; от первого лица
                    // пучок гаснет и у самой руки.
                    float fade = base
                            * Mth.m_14036_((s - 0.1f) * 3f, 0f, 1f)
                            * (firstPerson ? Mth.m_14036_((0.72f - s) * 4f, 0f, 1f) : 1f);
                    // The segment takes its fade from its end s. Fade is zero up to s=0.1 and full
                    // from about s=0.43. In first person it is zero again from s=0.72, so the beam
                    // never reaches the hand.
                    pen.line(previous, current, width,
                            R, 0.97f, 0.88f, 0.7f * fade, fade, true);
                }
                previous = current;
            }
        }

        // Свечение у руки, усиленное вспышкой после смены стадии.
        float flash = charge.stage > 0 ? 1f - PianoChargeClient.smooth((now - charge.stageAt) / 6f) : 0f;
        float ovalScale = firstPerson ? 0.35f : 1f;
        PianoLight.oval(pen, tipRel, rel(hand.m_82549_(right.m_82490_(0.01)), origin),
                (1.2f + 1.6f * progress + 2.0f * flash) * ovalScale, 1.2f, envelope * (firstPerson ? 0.7f : 1f));

        // Stage 3 and above shows the whole note, 2 the eighths, 1 the quarter. Stage 0 or below
        // shows no glyph.
        PianoNoteGlyph.Shape note = charge.stage >= 3 ? PianoNoteGlyph.WHOLE
                : charge.stage == 2 ? PianoNoteGlyph.EIGHTHS
                : charge.stage == 1 ? PianoNoteGlyph.QUARTER : null;
        // Нота текущей стадии над рукой — только не от первого лица.
        if (note != null && !firstPerson) {
            float appear = PianoChargeClient.smooth((now - charge.stageAt) / 4f);
            // The glyph sits 0.38, 0.48 or 0.58 above the hand for stages 1, 2 and 3.
            facing(pen, note, rel(hand.m_82520_(0, 0.28 + 0.1 * charge.stage, 0), origin),
                    (charge.stage >= 3 ? 0.09f : 0.07f) * (0.6f + 0.4f * appear), 0.35f, envelope);
        }

        // Короткий «щелчок» роста — светлое кольцо вокруг руки.
        if (flash > 0) {
            // The ring grows from 0.15 to 1.05 as flash falls from 1 to 0.
            float size = 0.15f + 0.9f * (1f - flash);
            float ringScale = firstPerson ? 0.3f : 1f;
            ring(pen, origin, hand, player.m_20252_(partialTick), size * ringScale,
                    (firstPerson ? 0.5f : 0.9f) * flash, firstPerson ? 0.006f : 0.018f);
        }
    }

    private static void flight(PianoLight.Pen pen, Vec3 origin,
                               PianoChargeClient.Flight flight, float now) {
        // Возраст не меньше нуля.
        float life = Math.max(0f, now - flight.born);
        Vec3 at = flight.at(now);
        boolean whole = flight.kind == PianoCharge.Kind.WHOLE;
        // Размер ноты: у цельной больше.
        float note = whole ? 0.40f : 0.24f;
        // Мягкое появление.
        float emerge = PianoChargeClient.smooth(life / 2f);

        // Хвост: пять лент против направления полёта, у цельной длиннее и шире.
        float length = (float) Math.min(at.m_82554_(flight.origin), whole ? 5.0 : 3.6);
        float trailAlpha = 0.75f * emerge;
        float trailWidth = whole ? 0.016f : 0.011f;
        Vec3 up = new Vec3(0, 1, 0);
        int tailStrands = 5;
        float tailGap = whole ? 0.12f : 0.075f;
        for (int i = 0; i < tailStrands; i++) {
            float offset = (i - (tailStrands - 1) / 2f) * tailGap;   // -gap*2..+gap*2 для 5 штук
            Vec3 head = at.m_82549_(up.m_82490_(offset));
            Vec3 tip = head.m_82546_(flight.dir.m_82490_(length));
            pen.line(rel(head, origin), rel(tip, origin), trailWidth,
                    R, G, B, trailAlpha, 0f, true);
        }

        // Нота повёрнута к камере и слегка покачивается.
        Vector3f right = rel(at, origin).negate();
        float theta = (float) Math.atan2(right.z, right.x)
                + 0.55f * Mth.m_14031_(life * (whole ? 0.18f : 0.3f));
        // (sin θ, 0, -cos θ) is at right angles to the horizontal direction (cos θ, sin θ). It is
        // the glyph's sideways axis across the line of sight, swayed by up to 0.55 rad.
        Vector3f toFlyer = new Vector3f(Mth.m_14031_(theta), 0, -Mth.m_14089_(theta));
        Vector3f worldUp = new Vector3f(0, 1, 0);
        PianoNoteGlyph.Shape shape = whole ? PianoNoteGlyph.WHOLE
                : flight.kind == PianoCharge.Kind.EIGHTHS
                ? PianoNoteGlyph.EIGHTHS : PianoNoteGlyph.QUARTER;
        Vector3f flyerRel = rel(at, origin);
        PianoNoteGlyph.draw(pen, shape, flyerRel, toFlyer, worldUp, note * emerge, 0.4f, emerge);
        // Цельная — со знаком паузы над нотой.
        if (whole) {
            // The pause sits 1.7 note sizes above the note, which is 0.68 for a whole note.
            Vector3f slot = rel(at.m_82520_(0, note * 1.7, 0), origin);
            PianoNoteGlyph.draw(pen, PianoNoteGlyph.FERMATA, slot, toFlyer, worldUp,
                    note * 0.55f * emerge, 0.35f, emerge);
        }

        // Сгусток — зона свечения, а не стена.
        PianoLight.oval(pen, flyerRel, new Vector3f(flyerRel).add(toFlyer),
                whole ? 3.0f : 1.8f, 1.0f, 0.5f * emerge);
    }

    private static void burst(PianoLight.Pen pen, Vec3 origin,
                              PianoChargeClient.Burst burst, float now) {
        float age = now - burst.born();
        if (age < 0) return;   // взрыв ещё не начался
        boolean whole = burst.kind() == PianoCharge.Kind.WHOLE;

        // Радиус фронта растёт с замедлением.
        float front = (whole ? 4.5f : 1.6f) * (1f - sq(1f - Mth.m_14036_(age / (whole ? 6f : 4f), 0f, 1f)));

        // Угасание начинается после удержания (у цельной) или короткой паузы.
        float hold = whole ? burst.hold() : 0f;
        // Fading starts after the longer of the hold and 6 for a whole burst, or after 2
        // otherwise. For example, with hold 10, fade reaches 14 at age 24.
        float fade = Math.max(0f, age - Math.max(hold, whole ? 6f : 2f));
        float alpha = 1f - PianoChargeClient.smooth(fade / (whole ? 14f : 8f));
        // A front under 0.05 occurs only at the very start of a burst.
        if (alpha <= 0f || front < 0.05f) return;

        // Цельная при угасании поднимается.
        float rise = whole ? 0.6f * PianoChargeClient.smooth(fade / 14f) : 0f;

        // Короткая вспышка в самой точке взрыва.
        Vec3 at = burst.at().m_82520_(0, rise, 0);
        float pulse = 1f - PianoChargeClient.smooth(age / 3f);
        float burstScale = 0.5f + age / 3f;
        float earLength = whole ? 14f * burstScale : 6f * burstScale;
        if (pulse > 0f) {
            Vector3f shockRel = rel(burst.at(), origin);
            PianoLight.oval(pen, shockRel, new Vector3f(shockRel).add(0.01f, 0, 0),
                    earLength, 1.4f, pulse);
        }

        // Пять колец; у цельной во время удержания они «дышат».
        float breath = whole && age < hold ? 0.02f * Mth.m_14031_(age * 1.9f) : 0f;
        for (int i = 0; i < 5; i++) {
            float spread = i == 2 ? 1f : 0.8f;
            float ringRadius = front * (1f + breath * (i - 2));
            float ringAlpha = alpha * (whole ? 0.8f : 0.7f) * spread;
            // The rings are stacked vertically from -0.84 to +0.84 for a whole burst, or from
            // -0.32 to +0.32 otherwise.
            ringFlat(pen, origin, at.m_82520_(0, (i - 2) * (whole ? 0.42f : 0.16f), 0),
                    ringRadius, ringAlpha, whole ? 0.022f : 0.013f);
        }

        if (whole) {
            // Ноты цельной — по кругу фронта, высота по ступени относительно центра.
            int notes = burst.notes().length;
            // With no notes the loop does not run, so angle never divides by zero.
            for (int i = 0; i < notes; i++) {
                float angle = 6.2831855f * i / notes + 0.4f;
                // Height is 0.11 per scale step away from step(71), bounded to plus or minus 0.85.
                float noteHeight = Mth.m_14036_((PianoScroll.step(burst.notes()[i]) - PianoScroll.step(71)) * 0.11f,
                        -0.85f, 0.85f);
                Vec3 notePos = at.m_82520_(Mth.m_14089_(angle) * front, noteHeight, Mth.m_14031_(angle) * front);
                // (-sin, 0, cos) is the circle's tangent at this angle, so each oval lies along
                // the front.
                Vec3 facing = notePos.m_82520_(-Mth.m_14031_(angle), 0, Mth.m_14089_(angle));
                PianoLight.oval(pen, rel(notePos, origin), rel(facing, origin), 9.0f, 1.1f, alpha);
            }

            // Над цельной — пауза, медленно поднимающаяся.
            float fallAlpha = PianoChargeClient.smooth(age / 5f) * alpha;
            // The pause starts 1.74 above the centre and rises to 1.94.
            Vec3 drop = at.m_82520_(0, 2 * (whole ? 0.42f : 0.16f) + 0.9 + 0.2 * PianoChargeClient.smooth(age / 8f), 0);
            facing(pen, PianoNoteGlyph.FERMATA, rel(drop, origin), 0.42f, 0.3f, fallAlpha);
        }
    }

    /** Глиф, лицом к наблюдателю на данной относительной точке. */
    private static void facing(PianoLight.Pen pen, PianoNoteGlyph.Shape shape,
                               Vector3f relativePosition, float size, float thickness, float alpha) {
        // Поворот к камере — только в плоскости земли: ноты парят вертикально.
        Vector3f horizontal = new Vector3f(-relativePosition.x, 0, -relativePosition.z);
        float length = Mth.m_14116_(horizontal.x * horizontal.x + horizontal.z * horizontal.z);
        // The length is near zero when the point is straight above or below the camera.
        if (length < 1e-4f) return; // точка над камерой — повернуть некуда, и не надо
        // This is the horizontal axis at right angles to the direction toward the camera.
        Vector3f right = new Vector3f(horizontal.z / length, 0f, -(horizontal.x / length));
        PianoNoteGlyph.draw(pen, shape, relativePosition, right, new Vector3f(0, 1, 0),
                size, thickness, alpha);
    }

    /** Кольцо в горизонтальной плоскости. */
    private static void ringFlat(PianoLight.Pen pen, Vec3 origin, Vec3 center,
                                 float radius, float alpha, float thickness) {
        // The segment count is radius times 14, bounded to 24..72. For example, radius 1.6 gives
        // 22, raised to 24, and radius 4.5 gives 63.
        int segments = Math.max(24, Math.min(72, Math.round(radius * 14)));
        Vector3f prev = null;
        // Going up to i equal to segments repeats the first point, which closes the ring.
        for (int i = 0; i <= segments; i++) {
            float a = 6.2831855f * i / segments;
            Vector3f next = rel(center.m_82520_(Mth.m_14089_(a) * radius, 0, Mth.m_14031_(a) * radius), origin);
            if (prev != null) {
                pen.line(prev, next, thickness, R, G, B, alpha, true);
            }
            prev = next;
        }
    }

    /** Кольцо из звеньев-линий в плоскости, перпендикулярной normal. */
    private static void ring(PianoLight.Pen pen, Vec3 origin, Vec3 center, Vec3 normal,
                             float radius, float alpha, float thickness) {
        Vec3 n = normal.m_82541_();
        // Два перпендикуляра к нормали; при почти вертикальной нормали берётся ось x.
        Vec3 u = Math.abs(n.f_82480_) > 0.9 ? new Vec3(1, 0, 0)
                : n.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        // v is at right angles to both n and u, so u and v span the ring's plane.
        Vec3 v = n.m_82537_(u).m_82541_();
        int segments = 32;
        Vector3f prev = null;
        for (int i = 0; i <= segments; i++) {
            float a = 6.2831855f * i / segments;
            Vec3 p = center.m_82549_(u.m_82490_(Mth.m_14089_(a) * radius)).m_82549_(v.m_82490_(Mth.m_14031_(a) * radius));
            Vector3f next = rel(p, origin);
            if (prev != null) {
                pen.line(prev, next, thickness, 1f, 0.98f, 0.92f, alpha, true);
            }
            prev = next;
        }
    }

    private static float sq(float v) {
        return v * v;
    }

    /**
     * Subtracting in double before the cast to float keeps precision when positions are far from
     * the world origin; casting first would lose it.
     */
    private static Vector3f rel(Vec3 p, Vec3 origin) {
        return new Vector3f((float) (p.f_82479_ - origin.f_82479_), (float) (p.f_82480_ - origin.f_82480_),
                (float) (p.f_82481_ - origin.f_82481_));
    }
}
