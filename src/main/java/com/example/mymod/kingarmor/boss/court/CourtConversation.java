/*
 * Runs one dialogue panel between a player and a court actor, or with the whole court when actor
 * is null. The static openers talk, gift and firstNight pick an opening scene and call play. play
 * runs the scene's effects, builds its lines and options into a CourtScenePacket and sends it
 * under a fresh token. Client replies come back through reply, which drops any packet whose token
 * differs and then dispatches to beat, choose, done or close. Between calls the instance keeps the
 * pending options, the current beats, the deferred then action and lastSmall, and it ignores every
 * reply after close.
 */
package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.mount.MountKind;
import com.example.mymod.mount.MountService;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One instance serves one panel; once close has run, open never becomes true again, so the
 * instance is not reused.
 */
public final class CourtConversation {

    /**
     * CHOICE and TOPIC options carry script data in Pending, while SMALL and BYE are built with
     * both choice and topic null.
     */
    private enum Kind { CHOICE, TOPIC, SMALL, BYE }

    /**
     * One option as shown on the panel; its position in pending is the index the client replies
     * with.
     */
    private record Pending(Kind kind, Component label, @Nullable CourtScript.Choice choice,
                           @Nullable CourtScript.Topic topic) {
    }

    /** Access to the world a conversation runs in. */
    public interface Host {
        CourtDirector director();

        /**
         * Supplies the context used for condition tests, memory access and line formatting; most
         * steps fetch it anew rather than caching it.
         */
        CourtContext context(ServerPlayer player, @Nullable CourtActor speaker);

        /** Hands an action the conversation does not handle itself to the world. */
        void act(ServerPlayer player, @Nullable CourtActor with, String action);
    }

    @Nullable
    private final CourtActor actor;   // null for the first-night scene with the whole court
    /**
     * Stamped on every panel sent and raised by both playThen and close, so only a reply that
     * echoes the latest panel counts.
     */
    private int token;
    /**
     * Options of the current panel in the order sent, so a choose reply indexes straight into this
     * list.
     */
    private List<Pending> pending = List.of();
    /**
     * Beats of the current scene, indexed by beat replies to animate the speaker.
     */
    private List<CourtScript.Beat> beats = List.of();
    @Nullable
    private String then;
    @Nullable
    private String lastSmall;
    private boolean open = true;

    private CourtConversation(@Nullable CourtActor actor) {
        this.actor = actor;
    }

    @Nullable
    public CourtActor actor() {
        return actor;
    }

    public boolean isOpen() {
        return open;
    }

    // ---------- opening ----------

    /** Opens a talk: a greeting on the first talk of a visit, otherwise an "again" scene. */
    public static CourtConversation talk(ServerPlayer player, Host host, CourtActor actor) {
        CourtConversation conversation = new CourtConversation(actor);
        // Puts the actor into conversation before anything plays.
        host.director().beginConversation(player.m_284548_(), actor, player);
        CourtContext context = host.context(player, actor);
        CourtScript script = CourtScript.get();
        String opener;
        // On the first talk this visit greeting picks a scene or null, and only afterwards does
        // markTalked record the visit and add one familiarity, so greeting conditions see the
        // state before this talk.
        if (!context.memory.talkedThisVisit(actor)) {
            opener = conversation.greeting(player, context);
            context.memory.markTalked(actor);   // counts toward familiarity
        } else {
            List<String> again = script.again.getOrDefault(actor, List.of());
            // Later talks pick one "again" scene at an index below its size; with none, opener
            // stays null and play shows the hub directly.
            opener = again.isEmpty() ? null : again.get(player.m_217043_().m_188503_(again.size()));
        }
        conversation.play(player, host, opener == null ? null : script.scene(opener));
        return conversation;
    }

    /** Something was dropped on an actor. Null when no gift applies (the item stays). */
    @Nullable
    public static CourtConversation gift(ServerPlayer player, Host host, CourtActor actor, ItemStack stack) {
        CourtContext context = host.context(player, actor);
        // The item's registry id as text, matched against each gift's item list.
        String item = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        List<CourtScript.Gift> gifts = CourtScript.get().gifts.getOrDefault(actor, List.of());
        // An exact id match wins; otherwise a "*" entry applies only when the stack check passes,
        // and failing both means no gift.
        CourtScript.Gift gift = gifts.stream().filter(g -> g.items().contains(item)).findFirst()
                .orElse(stack.m_41614_()
                        ? gifts.stream().filter(g -> g.items().contains("*")).findFirst().orElse(null)
                        : null);
        if (gift == null) return null;

        String scene = gift.scene();
        if (context.memory.giftedThisVisit(actor)) {
            // A second gift this visit plays the "*again" scene and keeps the item.
            scene = CourtScript.get().gifts.getOrDefault(actor, List.of()).stream()
                    .filter(g -> g.items().contains("*again"))
                    .map(CourtScript.Gift::scene).findFirst().orElse(null);
            // Without an "*again" entry a second gift is refused and the item stays.
            if (scene == null) return null;
        } else {
            // On the first gift this visit one item is taken from the stack unless the player
            // check holds, and markGifted adds one familiarity.
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            context.memory.markGifted(actor);
        }
        // A first gift before any talk adds one through markGifted and one here, so familiarity
        // rises by 2, clamped to MAX_FAMILIARITY.
        context.memory.markTalked(actor);   // a gift counts as talking this visit

        CourtConversation conversation = new CourtConversation(actor);
        host.director().beginConversation(player.m_284548_(), actor, player);
        conversation.play(player, host, CourtScript.get().scene(scene));
        return conversation;
    }

    /** The opening scene with the whole court, not tied to a single actor. */
    public static CourtConversation firstNight(ServerPlayer player, Host host) {
        CourtConversation conversation = new CourtConversation(null);
        // The scene has no single actor, so every actor enters the conversation, and close ends
        // them all the same way.
        for (CourtActor a : CourtActor.values()) host.director().beginConversation(player.m_284548_(), a, player);
        // With actor null, a scene with no passing choices gets then set to "close" in playThen
        // rather than a hub.
        conversation.play(player, host, CourtScript.get().scene(CourtScript.get().first));
        return conversation;
    }

    @Nullable
    private String greeting(ServerPlayer player, CourtContext context) {
        List<CourtScript.Entry> pool = new ArrayList<>();
        for (CourtScript.Entry entry : CourtScript.get().greetings.getOrDefault(actor, List.of())) {
            if (entry.once() && context.memory.seen("greet:" + entry.scene())) continue;
            if (context.test(entry.when())) pool.add(entry);
        }
        if (pool.isEmpty()) return null;
        int top = pool.stream().mapToInt(CourtScript.Entry::prio).max().orElse(0);
        List<CourtScript.Entry> chosen = top > 0
                ? pool.stream().filter(e -> e.prio() == top).toList()
                : pool.stream().filter(e -> !e.once()).toList();
        if (chosen.isEmpty()) chosen = pool;
        CourtScript.Entry entry = chosen.get(player.m_217043_().m_188503_(chosen.size()));
        if (entry.once()) context.memory.markSeen("greet:" + entry.scene());
        return entry.scene();
    }

    // ---------- replies ----------

    public void reply(ServerPlayer player, Host host, CourtReplyPacket reply) {
        if (!open || reply.token() != token) return;   // a closed or outdated panel
        // Kind 0 animates a beat, 1 picks an option, 2 is continue and 3 closes with a farewell
        // reaction; any other kind is ignored.
        switch (reply.kind()) {
            case 0 -> beat(player, host, reply.value());
            case 1 -> choose(player, host, reply.value());
            case 2 -> done(player, host);
            case 3 -> close(player, host, true);
            default -> {
            }
        }
    }

    private void beat(ServerPlayer player, Host host, int index) {
        // Out-of-range indexes and beats without an actor do nothing; a spoken beat with no
        // gesture defaults to TALK, while an act beat keeps NONE.
        if (index < 0 || index >= beats.size()) return;
        CourtScript.Beat beat = beats.get(index);
        CourtActor speaker = beat.actor();
        if (speaker == null) return;
        CourtGesture gesture = beat.gesture();
        if (gesture == CourtGesture.NONE && !beat.isAct()) gesture = CourtGesture.TALK;
        host.director().gesture(player.m_284548_(), speaker, gesture);
        // Another actor speaking in this conversation glances at the player.
        if (speaker != actor && actor != null) host.director().glance(speaker, player, 80);
    }

    private void choose(ServerPlayer player, Host host, int index) {
        if (index < 0 || index >= pending.size()) return;
        Pending chosen = pending.get(index);
        CourtContext context = host.context(player, actor);
        CourtScript script = CourtScript.get();
        switch (chosen.kind) {
            case CHOICE -> {
                CourtScript.Choice choice = chosen.choice;
                // A choice carrying an action goes through doAction, with choice.to as the
                // follow-up scene.
                if (choice.action() != null) {
                    // doAction plays its own follow-up scene or closes the panel.
                    if (!doAction(player, host, choice.action(), choice.to())) return;
                    break;
                }
                // A plain choice plays its target, or the hub when to is null.
                play(player, host, choice.to() == null ? null : script.scene(choice.to()));
            }
            case TOPIC -> {
                CourtScript.Topic topic = chosen.topic;
                // actor is dereferenced here, which holds because TOPIC options come only from
                // hub, and hub runs only when actor is non-null.
                String seenKey = "topic:" + actor.id + "." + topic.id();
                // Only once-topics that have an again scene switch to it after being seen;
                // markSeen and markHeard run every time, and markHeard moves the topic to the back
                // of the heard order.
                boolean heardBefore = topic.once() && context.memory.seen(seenKey);
                context.memory.markSeen(seenKey);
                context.memory.markHeard(actor.id + "." + topic.id());
                play(player, host, script.scene(heardBefore && topic.again() != null ? topic.again() : topic.scene()));
            }
            case SMALL -> {
                List<CourtScript.Entry> pool = script.small.getOrDefault(actor, List.of()).stream()
                        .filter(e -> context.test(e.when()))
                        .filter(e -> !e.scene().equals(lastSmall))   // never the same chat twice in a row
                        .toList();
                if (pool.isEmpty()) {
                    play(player, host, null);   // nothing left to say: back to the hub
                    return;
                }
                CourtScript.Entry entry = pool.get(player.m_217043_().m_188503_(pool.size()));
                lastSmall = entry.scene();
                play(player, host, script.scene(entry.scene()));
            }
            // Plays a random passing farewell with then forced to "close", so continue closes
            // without a warm reaction; with no farewell the panel shows just a continue bar.
            case BYE -> {
                List<CourtScript.Entry> pool = script.farewells.getOrDefault(actor, List.of()).stream()
                        .filter(e -> context.test(e.when())).toList();
                playThen(player, host, pool.isEmpty() ? null
                        : script.scene(pool.get(player.m_217043_().m_188503_(pool.size())).scene()), "close");
            }
        }
    }

    /** Runs a scene action. Returns false when the action was handed to the host and the panel closed. */
    private boolean doAction(ServerPlayer player, Host host, String action, @Nullable String leadsTo) {
        CourtContext context = host.context(player, actor);
        switch (action) {
            case "candle" -> {
                // The flag and candle are set before the follow-up scene, so its choices are
                // tested against them.
                context.memory.setFlag("candle");
                host.director().setCandle(player.m_284548_(), true);
                play(player, host, CourtScript.get().scene(leadsTo));
                return true;
            }
            case "pebble" -> {
                // A coin flip.
                boolean won = player.m_217043_().m_188499_();
                context.memory.recordPebble(won);
                // A win shows HUGUAN shrugging and a loss laughing, and the outcome picks the
                // fixed win or lose scene.
                host.director().gesture(player.m_284548_(), CourtActor.HUGUAN,
                        won ? CourtGesture.SHRUG : CourtGesture.LAUGH);
                play(player, host, CourtScript.get().scene(won ? "huguan.pebble.win" : "huguan.pebble.lose"));
                return true;
            }
            default -> {
                // Closing first raises the token and clears the panel before the host acts, and
                // returning false makes choose stop without playing anything.
                close(player, host, false);
                host.act(player, actor, action);
                return false;
            }
        }
    }

    private void done(ServerPlayer player, Host host) {
        // then is read and cleared first; a null or "close" value closes without a farewell
        // reaction.
        String then = this.then;
        this.then = null;
        if (then == null || "close".equals(then)) {
            close(player, host, false);
            return;
        }
        switch (then) {
            case "heal" -> {
                // Heal applies the two player calls and an effect lasting 100 ticks at amplifier
                // 1, then has YUESHEN nod and returns to the hub through play(null).
                player.m_5634_(player.m_21233_());
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1, false, true));
                host.director().gesture(player.m_284548_(), CourtActor.YUESHEN, CourtGesture.NOD);
                play(player, host, null);
            }
            case "sit" -> {
                // The panel closes before the player is seated through the director.
                close(player, host, false);
                host.director().sit(player.m_284548_(), player, host.director().kingSide());
            }
            default -> {
                // Any other value is handed to the host, as in doAction.
                close(player, host, false);
                host.act(player, actor, then);
            }
        }
    }

    // ---------- farewell ----------

    public void close(ServerPlayer player, Host host, boolean warmly) {
        // A second call returns at once, so ending conversations and the farewell reaction happen
        // only once.
        if (!open) return;
        open = false;
        if (actor != null) {
            host.director().endConversation(actor);
            // Only a client close (kind 3) passes warmly, so endings reached through continue skip
            // the farewell reaction.
            if (warmly) host.director().react(player.m_284548_(), "farewell", actor,
                    host.context(player, actor));
        } else {
            for (CourtActor a : CourtActor.values()) host.director().endConversation(a);
        }
        token++;   // anything still in flight from the old panel must not reach the next one
        // Sends an empty scene under the new token with no continue bar.
        ModMessages.sendToPlayer(new CourtScenePacket(token, "", List.of(), List.of(), false, List.of()), player);
    }

    // ---------- painting ----------

    private void play(ServerPlayer player, Host host, @Nullable CourtScript.Scene scene) {
        // Uses the scene's own then; a null scene gives a null then, so playThen falls back to
        // choices or the hub.
        playThen(player, host, scene, scene == null ? null : scene.then());
    }

    private void playThen(ServerPlayer player, Host host, @Nullable CourtScript.Scene scene,
                          @Nullable String then) {
        CourtContext context = host.context(player, actor);
        List<CourtScenePacket.Line> lines = new ArrayList<>();
        // beats is replaced before anything else, so beat replies index the new scene.
        this.beats = scene == null ? List.of() : scene.beats();

        if (scene != null) {
            // Effects run first, so the scene's choices are tested against the state its effects
            // leave.
            effects(scene.effects(), context);
            for (CourtScript.Beat beat : scene.beats()) {
                CourtActor speaker = beat.actor();
                MutableComponent line = context.as(speaker).line(beat.key(), beat.args());
                // An act carries no speaker name, only the actor id.
                lines.add(beat.isAct()
                        ? new CourtScenePacket.Line("", speaker == null ? "" : speaker.id, line)
                        : new CourtScenePacket.Line(beat.who(), beat.who(), line));
            }
        }

        List<Pending> options = new ArrayList<>();
        this.then = then;   // a continue-bar button carries the effect instead of a choice
        // Choices are offered only when then is null; a scene with then shows its lines and a
        // continue bar.
        if (then == null) {
            if (scene != null) {
                for (CourtScript.Choice choice : scene.choices()) {
                    if (context.test(choice.when())) {
                        options.add(new Pending(Kind.CHOICE, Component.m_237115_(choice.key()), choice, null));
                    }
                }
            }
            // With no passing choice, an actor falls back to the hub, while the whole-court scene
            // closes on continue.
            if (options.isEmpty()) {
                if (actor != null) options.addAll(hub(context));
                else this.then = "close";
            }
        }
        this.pending = List.copyOf(options);

        token++;
        List<CourtScenePacket.Option> shown = new ArrayList<>();
        // Each option's id is its index in pending, which is what choose later receives.
        for (int i = 0; i < pending.size(); i++) {
            shown.add(new CourtScenePacket.Option(i, pending.get(i).label));
        }
        List<CourtScenePacket.Figure> cast = new ArrayList<>();
        ServerLevel level = player.m_284548_();
        // Only actors for which the director returns an entity are listed, each paired with a
        // value read from that entity.
        for (CourtActor a : CourtActor.values()) {
            LivingEntity entity = host.director().entity(level, a);
            if (entity != null) cast.add(new CourtScenePacket.Figure(a.id, entity.m_19879_()));
        }
        // The last flag tells the client whether this panel uses the continue bar.
        ModMessages.sendToPlayer(new CourtScenePacket(token, actor == null ? "" : actor.id, lines, shown,
                this.then != null, cast), player);
    }

    /**
     * The topic menu: unseen topics (leads first), then the least recently heard seen ones,
     * utility topics, smalltalk and goodbye.
     */
    private List<Pending> hub(CourtContext context) {
        int freshShown = 4;   // topics not seen before
        int heardShown = 2;   // seen before, least recently heard first
        List<Pending> fresh = new ArrayList<>();
        List<Pending> heard = new ArrayList<>();
        List<Pending> util = new ArrayList<>();
        for (CourtScript.Topic topic : CourtScript.get().topics.getOrDefault(actor, List.of())) {
            boolean before = context.memory.seen("topic:" + actor.id + "." + topic.id());
            // A once-topic without an again scene drops out once seen; with one it stays and moves
            // into heard.
            if (topic.once() && topic.again() == null && before) continue;
            if (!context.test(topic.when())) continue;
            Pending option = new Pending(Kind.TOPIC, Component.m_237115_(topic.key()), null, topic);
            (topic.util() ? util : (before ? heard : fresh)).add(option);
        }
        // The list sort is stable, so lead topics come first and otherwise keep script order.
        fresh.sort(Comparator.comparing(p -> !p.topic.lead()));   // lead topics first
        heard.sort(Comparator.comparingLong(p -> context.memory.heardAt(actor.id + "." + p.topic.id())));
        // Example: 6 fresh and 3 heard topics show the first 4 fresh and the 2 least recently
        // heard, then all utility topics, smalltalk if any entry applies, and goodbye last.
        List<Pending> result = new ArrayList<>(fresh.subList(0, Math.min(freshShown, fresh.size())));
        result.addAll(heard.subList(0, Math.min(heardShown, heard.size())));
        result.addAll(util);
        // Smalltalk is offered only when at least one of its entries applies.
        if (CourtScript.get().small.getOrDefault(actor, List.of()).stream()
                .anyMatch(e -> context.test(e.when()))) {
            result.add(new Pending(Kind.SMALL, Component.m_237115_("court.fantasyweapons.choice.smalltalk"),
                    null, null));
        }
        result.add(new Pending(Kind.BYE, Component.m_237115_("court.fantasyweapons.choice.bye"),
                null, null));
        return result;
    }

    private static void effects(List<String> list, CourtContext context) {
        // Effect strings are dispatched by prefix, and unknown prefixes are ignored.
        for (String fx : list) {
            if (fx.startsWith("flag:")) {
                context.memory.setFlag(fx.substring(5));
            } else if (fx.startsWith("mount:")) {
                // An unknown mount id grants nothing.
                MountKind.byId(fx.substring(6))
                        .ifPresent(kind -> MountService.grant(context.player, kind, true));
            } else if (fx.startsWith("adv:")) {
                AdvancementHelper.awardAdvancementPath(context.player, fx.substring(4));
            } else if (fx.startsWith("fam:")) {
                // "+2" for the speaker, or "huguan:+2" for a named actor
                String spec = fx.substring(4);
                CourtActor who = context.speaker;
                int colon = spec.indexOf(':');
                // The name must come before the colon, so ":+2" keeps the colon, fails to parse
                // and is dropped.
                if (colon > 0) {
                    // "huguan:+2" resolves the actor by id and leaves "+2"; an unknown id gives
                    // null and the effect is skipped.
                    who = CourtActor.byId(spec.substring(0, colon)).orElse(null);
                    spec = spec.substring(colon + 1);
                }
                if (who != null) {
                    try {
                        // Plus signs are stripped, so "+2" and "2" both add 2 and "-1" subtracts
                        // one; addFamiliarity clamps the result to 0..MAX_FAMILIARITY.
                        context.memory.addFamiliarity(who, Integer.parseInt(spec.replace("+", "")));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
    }
}
