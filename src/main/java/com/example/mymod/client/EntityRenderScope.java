/*
 * Keeps a stack of open scopes, one per Pre event, each bound to the pose stack and entity of that
 * pass. Pre handlers at HIGHEST open a scope before other listeners can call savePose or
 * onRestore. Post handlers, and handlers for cancelled Pres, run at LOWEST and close it after
 * them. Closing unwinds the deque down to the matching scope: for each closed scope it pops the
 * pushes recorded there and runs its restores newest first. At the start of each render tick,
 * anything still open is closed without popping, and only its restores run.
 */
package com.example.mymod.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * One entity's render pass, from its Pre event to its Post event. Pre listeners that bend the
 * model call {@link #savePose} before they transform the pose stack and {@link #onRestore} for any
 * field they change; at Post the pushes are popped and the restores run in reverse order, so
 * nothing leaks into the next entity. A player's pass opens twice (RenderPlayerEvent around
 * RenderLivingEvent); each Post closes its own scope. A cancelled Pre draws nothing and fires no
 * Post, so its scope closes at once.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class EntityRenderScope {
    /**
     * Used as a stack: push adds at the front, and iteration starts from the newest scope, so find
     * returns the innermost match.
     */
    private static final Deque<Scope> OPEN = new ArrayDeque<>();

    private EntityRenderScope() {
    }

    private static final class Scope {
        final PoseStack stack;
        final LivingEntity entity;
        /**
         * Number of pose pushes made through savePose; close pops exactly this many.
         */
        int pushes;
        final List<Runnable> restores = new ArrayList<>();

        Scope(PoseStack stack, LivingEntity entity) {
            this.stack = stack;
            this.entity = entity;
        }

        /**
         * With pop false the pose stack is left as it is, but the restores still run and are
         * cleared.
         */
        void close(boolean pop) {
            if (pop) {
                for (int i = 0; i < pushes; i++) {
                    stack.m_85849_();
                }
            }
            pushes = 0;
            // Runs in reverse, so changes are undone in the opposite order to the one they were
            // made in.
            for (int i = restores.size() - 1; i >= 0; i--) {
                restores.get(i).run();
            }
            restores.clear();
        }
    }

    /**
     * Pushes the stack inside the innermost open scope of that stack; false, with the stack
     * untouched, outside a scope.
     */
    public static boolean savePose(PoseStack stack) {
        Scope scope = find(stack);
        if (scope == null) {
            return false;
        }
        // The push and the count move together, so the count always matches what this scope put on
        // the stack.
        stack.m_85836_();
        scope.pushes++;
        return true;
    }

    /** Runs the action when the scope of this stack closes; false, without running it, outside one. */
    public static boolean onRestore(PoseStack stack, Runnable action) {
        Scope scope = find(stack);
        if (scope == null) {
            return false;
        }
        scope.restores.add(action);
        return true;
    }

    private static Scope find(PoseStack stack) {
        for (Scope scope : OPEN) {
            // Matches by identity, not by equals.
            if (scope.stack == stack) {
                return scope;
            }
        }
        return null;
    }

    private static void open(PoseStack stack, LivingEntity entity) {
        OPEN.push(new Scope(stack, entity));
    }

    /** Closes the innermost scope of this entity and stack, and any scope left open inside it. */
    private static void close(PoseStack stack, LivingEntity entity) {
        // Checks first, so a close with no matching scope leaves every open scope alone instead of
        // unwinding them all.
        boolean found = false;
        for (Scope scope : OPEN) {
            if (scope.stack == stack && scope.entity == entity) {
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }
        while (!OPEN.isEmpty()) {
            // Scopes above the match, left open by a nested pass that never reached its Post, are
            // closed on the way down.
            Scope scope = OPEN.pop();
            scope.close(true);
            if (scope.stack == stack && scope.entity == entity) {
                return;
            }
        }
    }

    /**
     * HIGHEST, so the scope exists before other Pre listeners try to save poses in it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void playerPre(RenderPlayerEvent.Pre event) {
        open(event.getPoseStack(), event.getEntity());
    }

    /**
     * receiveCanceled lets this see a Pre that another listener cancelled; LOWEST makes it run
     * after every listener that might cancel.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void playerPreCancelled(RenderPlayerEvent.Pre event) {
        if (event.isCanceled()) {
            close(event.getPoseStack(), event.getEntity());
        }
    }

    /**
     * LOWEST, so every other Post listener draws with the pose still bent before the pushes are
     * popped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void playerPost(RenderPlayerEvent.Post event) {
        close(event.getPoseStack(), event.getEntity());
    }

    /**
     * For a player this opens a second scope on top of the player's own; livingPost closes it
     * first.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void livingPre(RenderLivingEvent.Pre<?, ?> event) {
        open(event.getPoseStack(), event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void livingPreCancelled(RenderLivingEvent.Pre<?, ?> event) {
        if (event.isCanceled()) {
            close(event.getPoseStack(), event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void livingPost(RenderLivingEvent.Post<?, ?> event) {
        close(event.getPoseStack(), event.getEntity());
    }

    /** A pass that never reached its Post (a renderer that threw) is closed at the next frame. */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Only at START, so leftovers from the previous frame are cleared before any new pass
        // opens.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        while (!OPEN.isEmpty()) {
            // Pushes are not popped for these abandoned scopes; their restores still run, so
            // changed fields return to their earlier values.
            OPEN.pop().close(false);
        }
    }
}
