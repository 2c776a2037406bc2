/*
 * Runs the legion ram charge. tryStart gates the art on legion kind, other running arts, a
 * cooldown kept in persistent data, target range, sight and a clear path, then reserves a major
 * slot and hands a Cast to NewKingChampionAbilityRuntime. The Cast winds up for 14 ticks while
 * re-aiming at the marked target, then charges for up to 16 blocks. It carries the first foe it
 * hits and shoves later ones aside, and stops on a wall or at full travel. The carried foe is then
 * damaged and either pinned or thrown, and the cast holds the actor until tick 54 before cleanup.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.networking.LegionArtPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

final class RamArt {
    /**
     * Persistent-data key for the game time of the last start; it outlives the cast and feeds the
     * cooldown check.
     */
    private static final String LAST = "fantasyweapons:ram_last_start";
    private RamArt() {}

    static boolean tryStart(NewKingEncounter encounter, OldKingdomLegionEntity entity, long now) {
        // Bails out while another exclusive art runs on this entity or fewer than
        // RamMotion.COOLDOWN (300) ticks have passed since the last start.
        if (!SignatureArtSupport.available(encounter,entity,OldKingdomLegionKind.JINJUN)||IronCavalryHandler.isActive(entity)||DungeonMeteorFallAbility.isActive(entity)||BlazingSunLeapHandler.isActive(entity)||!RamMotion.ready(now,last(entity)))return false;
        LivingEntity target=NewKingCombatAi.selectTarget(encounter,entity.m_20182_(),15,entity.m_5448_());
        // The target must sit between 5 and 14 blocks away and be in sight; the 15 passed to
        // target selection only bounds the candidates.
        if(target==null||!RamMotion.inRange(entity.m_20270_(target))||!entity.m_142582_(target))return false;
        // The path check uses the horizontal offset to the target, with y zeroed.
        if(!SignatureArtSupport.clearPath(entity,target.m_20182_().m_82546_(entity.m_20182_()).m_82542_(1,0,1)))return false;
        // The reservation comes after every other check, so a rejected start holds nothing.
        if(!encounter.tryReserveMajor(entity,55))return false;
        // The cooldown clock starts only on a successful start.
        entity.getPersistentData().m_128356_(LAST,now);
        NewKingChampionAbilityRuntime.put(new Cast(encounter,entity,target));return true;
    }
    /**
     * A missing key maps to Long.MIN_VALUE, the sentinel that ready() treats as never started.
     */
    private static long last(OldKingdomLegionEntity entity){return entity.getPersistentData().m_128441_(LAST)?entity.getPersistentData().m_128454_(LAST):Long.MIN_VALUE;}

    private static final class Cast extends NewKingChampionAbilityRuntime.BaseCast implements NewKingChampionAbilityRuntime.Windup,NewKingChampionAbilityRuntime.SuperArmored{
        /**
         * contacts remembers every foe touched in this cast, so each one is hit only once.
         */
        private final ArtStage stage;private final UUID markId;private final long start;private final RamMotion.Contacts contacts=new RamMotion.Contacts();
        /**
         * from is fixed at creation while direction is re-aimed during windup; carried is the foe
         * pushed ahead, and stopped ends movement while the cast runs on into recovery.
         */
        private Vec3 from,direction;private UUID carried;private boolean stopped;
        Cast(NewKingEncounter encounter,LivingEntity entity,LivingEntity target){super(encounter,entity);stage=ArtStage.of(encounter);markId=target.m_20148_();start=level.m_46467_();from=entity.m_20182_();direction=RamMotion.direction(from,target.m_20182_());}
        /**
         * Ticks 0 to 13 are windup; RamMotion.running starts at 14.
         */
        @Override public boolean winding(){return tick<14;}
        /**
         * Sends the phase 0 cue and the telegraph line before any movement.
         */
        @Override public void begin(){LivingEntity entity=actor();if(entity==null)return;lock(entity);SignatureArtSupport.face(entity,direction);cue(entity,0,from);tell(entity);level.m_5594_(null,entity.m_20183_(),SoundEvents.f_11677_,SoundSource.HOSTILE,1,.7f);}
        /**
         * The telegraph spans 16 blocks, matching MAX_TRAVEL, and lasts until the windup ends at
         * start+14.
         */
        private void tell(LivingEntity entity){DuelReads.line(entity,null,from,from.m_82549_(direction.m_82490_(16)),start+14);}
        /**
         * The start game time rides in the x of the first vector, next to the direction.
         */
        private void cue(LivingEntity entity,int phase,Vec3 anchor){ChampionArts.cue(entity,LegionArtPacket.Cue.RAM,tick,phase,from,anchor,List.of(new Vec3(start,0,0),direction),new int[0]);}
        /**
         * Returning false ends the cast; tick is raised before use, so the first call sees tick 1.
         */
        @Override public boolean tick(){LivingEntity entity=actor();NewKingEncounter encounter=encounter();if(entity==null||!entity.m_6084_()||encounter==null||!encounter.phase().isCombatActive()||!stage.valid())return false;tick++;lock(entity);
            // The charge keeps tracking the marked target until just before it commits
            if(tick<=12&&level.m_8791_(markId)instanceof LivingEntity marked&&marked.m_6084_()){direction=RamMotion.direction(from,marked.m_20182_());if(tick==12){cue(entity,1,from.m_82549_(direction.m_82490_(16)));tell(entity);}}
            // Each tick moves by the rise in cumulative travel: 0.9 at tick 14, but only 0.7 at
            // tick 31 as travel caps at 16.
            SignatureArtSupport.face(entity,direction);if(RamMotion.running(tick)&&!stopped){Vec3 before=entity.m_20182_();boolean wall=SignatureArtSupport.move(encounter,entity,direction.m_82490_(RamMotion.step(tick)),false);
                // rear and front are the shield face before and after this step, so the swept
                // rectangle covers the whole step and a fast step skips no one.
                Vec3 rear=before.m_82549_(direction.m_82490_(entity.m_20205_()/2+RamMotion.SHIELD_GAP));Vec3 front=entity.m_20182_().m_82549_(direction.m_82490_(entity.m_20205_()/2+RamMotion.SHIELD_GAP));
                // Sorting by distance along the charge from the pre-step position means the
                // foremost foe is claimed first and so becomes the carried one.
                List<LivingEntity> candidates=new ArrayList<>(stage.foes(entity.m_20182_(),RamMotion.CONTACT_QUERY_RADIUS));candidates.sort(Comparator.comparingDouble(foe->foe.m_20182_().m_82546_(before).m_82526_(direction)));
                for(LivingEntity foe:candidates){if(SignatureArtSupport.foe(encounter,entity,foe)&&RamMotion.touches(rear,front,foe.m_20191_())&&SignatureArtSupport.visible(entity,entity.m_146892_(),foe.m_146892_())){RamMotion.Contact contact=contacts.claim(foe.m_20148_());
                    if(contact==RamMotion.Contact.NONE)continue;
                    if(contact==RamMotion.Contact.CARRY)carried=foe.m_20148_();else if(contact==RamMotion.Contact.SIDE&&SignatureArtSupport.damage(encounter,entity,foe,RamMotion.SIDE_DAMAGE,"ram_side",false))SignatureArtSupport.push(foe,RamMotion.side(direction,foe.m_20182_().m_82546_(entity.m_20182_())).m_82490_(RamMotion.SIDE_FORCE).m_82520_(0,RamMotion.SIDE_LIFT,0));
                    // Damage can end or replace this cast; if it did, stop before touching more
                    // state.
                    if(NewKingChampionAbilityRuntime.activeCast(entity)!=this)return false;}}
                // The carry is dropped when the foe is no longer a valid foe, falls more than 4
                // blocks away, or is riding. Otherwise it is moved horizontally to sit just ahead
                // of the shield, and a blocked carry counts as a wall.
                LivingEntity carry=carried==null?null:level.m_8791_(carried) instanceof LivingEntity living?living:null;if(carry!=null){if(!SignatureArtSupport.foe(encounter,entity,carry)||carry.m_20270_(entity)>RamMotion.CARRY_BREAK_RANGE||carry.m_20159_())carried=null;else{double gap=(entity.m_20205_()+carry.m_20205_())/2+RamMotion.SHIELD_GAP;wall|=SignatureArtSupport.move(encounter,carry,entity.m_20182_().m_82549_(direction.m_82490_(gap)).m_82546_(carry.m_20182_()).m_82542_(1,0,1),true);}}
                // Travel hits 16 at tick 31 (18 × 0.9 capped), so the full-travel stop normally
                // fires before tick 33.
                if(wall)stop(entity,encounter,true);else if(tick==33||RamMotion.travel(tick)>=RamMotion.MAX_TRAVEL)stop(entity,encounter,false);}
            // After stop the cast keeps running without movement until tick 54, keeping the actor
            // locked as recovery.
            return NewKingChampionAbilityRuntime.activeCast(entity)==this&&tick<54;}
        /**
         * Cue phase 3 marks a wall stop and phase 2 a release; an opening read is offered until
         * start+54, the cast's end.
         */
        private void stop(LivingEntity entity,NewKingEncounter encounter,boolean wall){stopped=true;UUID carry=carried;carried=null;cue(entity,wall?3:2,entity.m_20182_());DuelReads.clear(actorId);DuelReads.opening(entity,start+54);
            // On a wall hit the foe takes 1.4 damage and a zero push; players get two effects for
            // STAGGER (10) ticks, others a DuelReads stagger. On release the foe takes 1 damage
            // and a forward push of force 1 with 0.2 lift.
            if(carry!=null&&level.m_8791_(carry) instanceof LivingEntity foe&&SignatureArtSupport.damage(encounter,entity,foe,wall?RamMotion.WALL_DAMAGE:RamMotion.RELEASE_DAMAGE,"ram",false)){if(wall){SignatureArtSupport.push(foe,Vec3.f_82478_);if(foe instanceof Player){foe.m_7292_(new MobEffectInstance(MobEffects.f_19597_,RamMotion.STAGGER,RamMotion.PLAYER_SLOW_AMPLIFIER,false,true));foe.m_7292_(new MobEffectInstance(MobEffects.f_19613_,RamMotion.STAGGER,0,false,true));}else DuelReads.stagger(foe,RamMotion.STAGGER,foe.m_146892_(),direction,true);}else SignatureArtSupport.push(foe,direction.m_82490_(RamMotion.RELEASE_FORCE).m_82520_(0,RamMotion.RELEASE_LIFT,0));}
            level.m_5594_(null,entity.m_20183_(),wall?SoundEvents.f_12346_:SoundEvents.f_12010_,SoundSource.HOSTILE,1.2f,.7f);}
        /**
         * Runs however the cast ends: it frees the stage slot and sends the END cue.
         */
        @Override protected void cleanupCast(LivingEntity entity){carried=null;stage.release(actorId);DuelReads.clear(actorId);if(entity!=null)ChampionArts.cue(entity,LegionArtPacket.Cue.END,0,0,entity.m_20182_(),entity.m_20182_());}
    }
}
