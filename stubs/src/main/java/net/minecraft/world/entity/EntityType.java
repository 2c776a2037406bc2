// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.animal.Panda;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.animal.horse.TraderLlama;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownExperienceBottle;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

/**
 * Declares the game's entity types as constants. Each is built from a Builder and registered under
 * the minecraft namespace in the Forge registry as the class loads. Lookups by id, by saved tag or
 * by tag key then go through that registry, and a type creates its entity through its stored
 * factory. Sizes and fire immunity follow the game, but other per-type settings are left at the
 * builder defaults.
 */
public class EntityType<T extends Entity> {
    /**
     * Every type here keeps the builder defaults of tracking range 5 and update interval 3 and
     * stays saveable. The game instead sets its own range and interval for many types, such as
     * arrows and items, and marks the player and the lightning bolt as not saved.
     */
    public static final EntityType<ArmorStand> f_20529_ = m_20634_("armor_stand", Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F));
    public static final EntityType<Arrow> f_20548_ = m_20634_("arrow", Builder.<Arrow>m_20704_(Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<Player> f_20532_ = m_20634_("player", Builder.<Player>m_20710_(MobCategory.MISC).m_20699_(0.6F, 1.8F));
    public static final EntityType<Zombie> f_20501_ = m_20634_("zombie", Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<Husk> f_20458_ = m_20634_("husk", Builder.<Husk>m_20704_(Husk::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<Drowned> f_20562_ = m_20634_("drowned", Builder.<Drowned>m_20704_(Drowned::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<ZombieVillager> f_20530_ = m_20634_("zombie_villager", Builder.<ZombieVillager>m_20704_(ZombieVillager::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<ZombifiedPiglin> f_20531_ = m_20634_("zombified_piglin", Builder.<ZombifiedPiglin>m_20704_(ZombifiedPiglin::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20719_());
    public static final EntityType<Skeleton> f_20524_ = m_20634_("skeleton", Builder.<Skeleton>m_20704_(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.99F));
    public static final EntityType<WitherSkeleton> f_20497_ = m_20634_("wither_skeleton", Builder.<WitherSkeleton>m_20704_(WitherSkeleton::new, MobCategory.MONSTER).m_20699_(0.7F, 2.4F).m_20719_());
    public static final EntityType<Stray> f_20481_ = m_20634_("stray", Builder.<Stray>m_20704_(Stray::new, MobCategory.MONSTER).m_20699_(0.6F, 1.99F));
    public static final EntityType<Creeper> f_20558_ = m_20634_("creeper", Builder.<Creeper>m_20704_(Creeper::new, MobCategory.MONSTER).m_20699_(0.6F, 1.7F));
    public static final EntityType<Spider> f_20479_ = m_20634_("spider", Builder.<Spider>m_20704_(Spider::new, MobCategory.MONSTER).m_20699_(1.4F, 0.9F));
    public static final EntityType<EnderMan> f_20566_ = m_20634_("enderman", Builder.<EnderMan>m_20704_(EnderMan::new, MobCategory.MONSTER).m_20699_(0.6F, 2.9F));
    public static final EntityType<Blaze> f_20551_ = m_20634_("blaze", Builder.<Blaze>m_20704_(Blaze::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20719_());
    public static final EntityType<ElderGuardian> f_20563_ = m_20634_("elder_guardian", Builder.<ElderGuardian>m_20704_(ElderGuardian::new, MobCategory.MONSTER).m_20699_(1.9975F, 1.9975F));
    public static final EntityType<Slime> f_20526_ = m_20634_("slime", Builder.<Slime>m_20704_(Slime::new, MobCategory.MONSTER).m_20699_(2.04F, 2.04F));
    public static final EntityType<Slime> f_20468_ = m_20634_("magma_cube", Builder.<Slime>m_20704_(Slime::new, MobCategory.MONSTER).m_20699_(2.04F, 2.04F).m_20719_());
    public static final EntityType<Phantom> f_20509_ = m_20634_("phantom", Builder.<Phantom>m_20704_(Phantom::new, MobCategory.MONSTER).m_20699_(0.9F, 0.5F));
    public static final EntityType<Vindicator> f_20493_ = m_20634_("vindicator", Builder.<Vindicator>m_20704_(Vindicator::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<Pillager> f_20513_ = m_20634_("pillager", Builder.<Pillager>m_20704_(Pillager::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<Ravager> f_20518_ = m_20634_("ravager", Builder.<Ravager>m_20704_(Ravager::new, MobCategory.MONSTER).m_20699_(1.95F, 2.2F));
    public static final EntityType<Witch> f_20495_ = m_20634_("witch", Builder.<Witch>m_20704_(Witch::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<Piglin> f_20511_ = m_20634_("piglin", Builder.<Piglin>m_20704_(Piglin::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<PiglinBrute> f_20512_ = m_20634_("piglin_brute", Builder.<PiglinBrute>m_20704_(PiglinBrute::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<Hoglin> f_20456_ = m_20634_("hoglin", Builder.<Hoglin>m_20704_(Hoglin::new, MobCategory.MONSTER).m_20699_(1.3964844F, 1.4F));
    public static final EntityType<Warden> f_217015_ = m_20634_("warden", Builder.<Warden>m_20704_(Warden::new, MobCategory.MONSTER).m_20699_(0.9F, 2.9F).m_20719_());
    public static final EntityType<IronGolem> f_20460_ = m_20634_("iron_golem", Builder.<IronGolem>m_20704_(IronGolem::new, MobCategory.CREATURE).m_20699_(1.4F, 2.7F));
    public static final EntityType<Dolphin> f_20559_ = m_20634_("dolphin", Builder.<Dolphin>m_20704_(Dolphin::new, MobCategory.WATER_CREATURE).m_20699_(0.9F, 0.6F));
    public static final EntityType<Pufferfish> f_20516_ = m_20634_("pufferfish", Builder.<Pufferfish>m_20704_(Pufferfish::new, MobCategory.WATER_CREATURE).m_20699_(0.7F, 0.7F));
    public static final EntityType<Cow> f_20557_ = m_20634_("cow", Builder.<Cow>m_20704_(Cow::new, MobCategory.CREATURE).m_20699_(0.9F, 1.4F));
    public static final EntityType<Cow> f_20504_ = m_20634_("mooshroom", Builder.<Cow>m_20704_(Cow::new, MobCategory.CREATURE).m_20699_(0.9F, 1.4F));
    public static final EntityType<Fox> f_20452_ = m_20634_("fox", Builder.<Fox>m_20704_(Fox::new, MobCategory.CREATURE).m_20699_(0.6F, 0.7F));
    public static final EntityType<Sheep> f_20520_ = m_20634_("sheep", Builder.<Sheep>m_20704_(Sheep::new, MobCategory.CREATURE).m_20699_(0.9F, 1.3F));
    public static final EntityType<Pig> f_20510_ = m_20634_("pig", Builder.<Pig>m_20704_(Pig::new, MobCategory.CREATURE).m_20699_(0.9F, 0.9F));
    public static final EntityType<Panda> f_20507_ = m_20634_("panda", Builder.<Panda>m_20704_(Panda::new, MobCategory.CREATURE).m_20699_(1.3F, 1.25F));
    public static final EntityType<PolarBear> f_20514_ = m_20634_("polar_bear", Builder.<PolarBear>m_20704_(PolarBear::new, MobCategory.CREATURE).m_20699_(1.4F, 1.4F));
    public static final EntityType<Ocelot> f_20505_ = m_20634_("ocelot", Builder.<Ocelot>m_20704_(Ocelot::new, MobCategory.CREATURE).m_20699_(0.6F, 0.7F));
    public static final EntityType<Bee> f_20550_ = m_20634_("bee", Builder.<Bee>m_20704_(Bee::new, MobCategory.CREATURE).m_20699_(0.7F, 0.6F));
    public static final EntityType<Wolf> f_20499_ = m_20634_("wolf", Builder.<Wolf>m_20704_(Wolf::new, MobCategory.CREATURE).m_20699_(0.6F, 0.85F));
    public static final EntityType<Cat> f_20553_ = m_20634_("cat", Builder.<Cat>m_20704_(Cat::new, MobCategory.CREATURE).m_20699_(0.6F, 0.7F));
    public static final EntityType<Parrot> f_20508_ = m_20634_("parrot", Builder.<Parrot>m_20704_(Parrot::new, MobCategory.CREATURE).m_20699_(0.5F, 0.9F));
    public static final EntityType<Goat> f_147035_ = m_20634_("goat", Builder.<Goat>m_20704_(Goat::new, MobCategory.CREATURE).m_20699_(0.9F, 1.3F));
    public static final EntityType<Axolotl> f_147039_ = m_20634_("axolotl", Builder.<Axolotl>m_20704_(Axolotl::new, MobCategory.CREATURE).m_20699_(0.75F, 0.42F));
    public static final EntityType<Horse> f_20457_ = m_20634_("horse", Builder.<Horse>m_20704_(Horse::new, MobCategory.CREATURE).m_20699_(1.3964844F, 1.6F));
    public static final EntityType<Llama> f_20466_ = m_20634_("llama", Builder.<Llama>m_20704_(Llama::new, MobCategory.CREATURE).m_20699_(0.9F, 1.87F));
    public static final EntityType<TraderLlama> f_20488_ = m_20634_("trader_llama", Builder.<TraderLlama>m_20704_(TraderLlama::new, MobCategory.CREATURE).m_20699_(0.9F, 1.87F));
    public static final EntityType<Villager> f_20492_ = m_20634_("villager", Builder.<Villager>m_20704_(Villager::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F));
    public static final EntityType<EnderDragon> f_20565_ = m_20634_("ender_dragon", Builder.<EnderDragon>m_20704_(EnderDragon::new, MobCategory.MONSTER).m_20699_(16.0F, 8.0F).m_20719_());
    public static final EntityType<WitherBoss> f_20496_ = m_20634_("wither", Builder.<WitherBoss>m_20704_(WitherBoss::new, MobCategory.MONSTER).m_20699_(0.9F, 3.5F).m_20719_());
    public static final EntityType<LightningBolt> f_20465_ = m_20634_("lightning_bolt", Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    public static final EntityType<ExperienceOrb> f_20570_ = m_20634_("experience_orb", Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<AreaEffectCloud> f_20476_ = m_20634_("area_effect_cloud", Builder.<AreaEffectCloud>m_20704_(AreaEffectCloud::new, MobCategory.MISC).m_20699_(6.0F, 0.5F).m_20719_());
    public static final EntityType<Interaction> f_271243_ = m_20634_("interaction", Builder.<Interaction>m_20704_(Interaction::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    public static final EntityType<Display.BlockDisplay> f_268573_ = m_20634_("block_display", Builder.<Display.BlockDisplay>m_20704_(Display.BlockDisplay::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    public static final EntityType<Display.ItemDisplay> f_268643_ = m_20634_("item_display", Builder.<Display.ItemDisplay>m_20704_(Display.ItemDisplay::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    public static final EntityType<Display.TextDisplay> f_268607_ = m_20634_("text_display", Builder.<Display.TextDisplay>m_20704_(Display.TextDisplay::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    public static final EntityType<ItemEntity> f_20461_ = m_20634_("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<PrimedTnt> f_20515_ = m_20634_("tnt", Builder.<PrimedTnt>m_20704_(PrimedTnt::new, MobCategory.MISC).m_20699_(0.98F, 0.98F).m_20719_());
    public static final EntityType<FallingBlockEntity> f_20450_ = m_20634_("falling_block", Builder.<FallingBlockEntity>m_20704_(FallingBlockEntity::new, MobCategory.MISC).m_20699_(0.98F, 0.98F));
    public static final EntityType<ThrownTrident> f_20487_ = m_20634_("trident", Builder.<ThrownTrident>m_20704_(ThrownTrident::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<ThrownPotion> f_20486_ = m_20634_("potion", Builder.<ThrownPotion>m_20704_(ThrownPotion::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<ThrownEgg> f_20483_ = m_20634_("egg", Builder.<ThrownEgg>m_20704_(ThrownEgg::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<ThrownEnderpearl> f_20484_ = m_20634_("ender_pearl", Builder.<ThrownEnderpearl>m_20704_(ThrownEnderpearl::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<ThrownExperienceBottle> f_20485_ = m_20634_("experience_bottle", Builder.<ThrownExperienceBottle>m_20704_(ThrownExperienceBottle::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    /**
     * From here on, the types build anonymous subclasses of a shared base class. Checks against
     * the game's specific classes, such as GlowSquid, Chicken, Bat or Allay, therefore fail for
     * these entities, unlike in the game.
     */
    public static final EntityType<WaterAnimal> f_147034_ = m_20634_("glow_squid", Builder.<WaterAnimal>m_20704_((t, l) -> new WaterAnimal(t, l) { }, MobCategory.WATER_CREATURE).m_20699_(0.8F, 0.8F));
    public static final EntityType<WaterAnimal> f_20489_ = m_20634_("tropical_fish", Builder.<WaterAnimal>m_20704_((t, l) -> new WaterAnimal(t, l) { }, MobCategory.WATER_CREATURE).m_20699_(0.5F, 0.4F));
    public static final EntityType<Monster> f_20455_ = m_20634_("guardian", Builder.<Monster>m_20704_((t, l) -> new Monster(t, l) { }, MobCategory.MONSTER).m_20699_(0.85F, 0.85F));
    public static final EntityType<Monster> f_20567_ = m_20634_("endermite", Builder.<Monster>m_20704_((t, l) -> new Monster(t, l) { }, MobCategory.MONSTER).m_20699_(0.4F, 0.3F));
    public static final EntityType<Monster> f_20491_ = m_20634_("vex", Builder.<Monster>m_20704_((t, l) -> new Monster(t, l) { }, MobCategory.MONSTER).m_20699_(0.4F, 0.8F).m_20719_());
    public static final EntityType<Monster> f_20521_ = m_20634_("shulker", Builder.<Monster>m_20704_((t, l) -> new Monster(t, l) { }, MobCategory.MONSTER).m_20699_(1.0F, 1.0F).m_20719_());
    public static final EntityType<FlyingMob> f_20453_ = m_20634_("ghast", Builder.<FlyingMob>m_20704_((t, l) -> new FlyingMob(t, l) { }, MobCategory.MONSTER).m_20699_(4.0F, 4.0F).m_20719_());
    public static final EntityType<AbstractIllager> f_20459_ = m_20634_("illusioner", Builder.<AbstractIllager>m_20704_((t, l) -> new AbstractIllager(t, l) { }, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<AbstractIllager> f_20568_ = m_20634_("evoker", Builder.<AbstractIllager>m_20704_((t, l) -> new AbstractIllager(t, l) { }, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<AbstractVillager> f_20494_ = m_20634_("wandering_trader", Builder.<AbstractVillager>m_20704_((t, l) -> new AbstractVillager(t, l) { }, MobCategory.CREATURE).m_20699_(0.6F, 1.95F));
    public static final EntityType<Animal> f_20555_ = m_20634_("chicken", Builder.<Animal>m_20704_((t, l) -> new Animal(t, l) { }, MobCategory.CREATURE).m_20699_(0.4F, 0.7F));
    public static final EntityType<Animal> f_20517_ = m_20634_("rabbit", Builder.<Animal>m_20704_((t, l) -> new Animal(t, l) { }, MobCategory.CREATURE).m_20699_(0.4F, 0.5F));
    public static final EntityType<Animal> f_20482_ = m_20634_("strider", Builder.<Animal>m_20704_((t, l) -> new Animal(t, l) { }, MobCategory.CREATURE).m_20699_(0.9F, 1.7F).m_20719_());
    public static final EntityType<Animal> f_20490_ = m_20634_("turtle", Builder.<Animal>m_20704_((t, l) -> new Animal(t, l) { }, MobCategory.CREATURE).m_20699_(1.2F, 0.4F));
    public static final EntityType<Animal> f_217012_ = m_20634_("frog", Builder.<Animal>m_20704_((t, l) -> new Animal(t, l) { }, MobCategory.CREATURE).m_20699_(0.5F, 0.5F));
    public static final EntityType<Mob> f_20549_ = m_20634_("bat", Builder.<Mob>m_20704_((t, l) -> new Mob(t, l) { }, MobCategory.CREATURE).m_20699_(0.5F, 0.9F));
    public static final EntityType<PathfinderMob> f_217014_ = m_20634_("allay", Builder.<PathfinderMob>m_20704_((t, l) -> new PathfinderMob(t, l) { }, MobCategory.CREATURE).m_20699_(0.35F, 0.6F));


    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final boolean serialize;
    private final boolean fireImmune;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String name;
    @Nullable
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean fireImmune,
            EntityDimensions dimensions, int clientTrackingRange, int updateInterval, String name) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.name = name;
    }

    private static <T extends Entity> EntityType<T> m_20634_(String name, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(name);
        ForgeRegistry.of(ForgeRegistries.Keys.ENTITY_TYPES).register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    @Nullable
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return ForgeRegistry.of(ForgeRegistries.Keys.ENTITY_TYPES).getKey(type);
    }

    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null || !ForgeRegistry.of(ForgeRegistries.Keys.ENTITY_TYPES).containsKey(key)) {
            return Optional.empty();
        }
        return Optional.ofNullable(ForgeRegistry.of(ForgeRegistries.Keys.ENTITY_TYPES).getValue(key));
    }

    public static Optional<EntityType<?>> m_20637_(CompoundTag tag) {
        return m_20632_(tag.m_128461_("id"));
    }

    /**
     * When the id is missing or unknown, this returns empty without logging anything, whereas the
     * game logs a warning that it is skipping the entity.
     */
    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        return m_20637_(tag).map(type -> type.m_20615_(level)).map(entity -> {
            entity.m_20258_(tag);
            return entity;
        });
    }

    /**
     * The factory is called without checking whether the type's features are enabled in the level,
     * unlike the game, which returns null for a disabled type. Here null comes only from a type
     * with no factory, such as the player.
     */
    @Nullable
    public T m_20615_(Level level) {
        return this.factory == null ? null : this.factory.m_20721_(this, level);
    }

    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return ForgeRegistry.of(ForgeRegistries.Keys.ENTITY_TYPES).tags().getTag(tag).contains(this);
    }

    public String m_147048_() {
        return this.name;
    }

    public net.minecraft.world.phys.AABB m_20585_(double x, double y, double z) {
        float half = this.m_20678_() / 2.0F;
        return new net.minecraft.world.phys.AABB(x - half, y, z - half, x + half, y + this.m_20679_(), z + half);
    }

    public MobCategory m_20674_() {
        return this.category;
    }

    public boolean m_20584_() {
        return this.serialize;
    }

    public boolean m_20672_() {
        return this.fireImmune;
    }

    public EntityDimensions m_20680_() {
        return this.dimensions;
    }

    public float m_20678_() {
        return this.dimensions.f_20377_;
    }

    public float m_20679_() {
        return this.dimensions.f_20378_;
    }

    /** clientTrackingRange, in chunks. */
    public int m_20681_() {
        return this.clientTrackingRange;
    }

    public int m_20682_() {
        return this.updateInterval;
    }

    /**
     * An unregistered type falls back to "entity.minecraft." plus its name, unlike the game, which
     * gives every unregistered type the same placeholder id.
     */
    public String m_20675_() {
        if (this.descriptionId == null) {
            ResourceLocation key = m_20613_(this);
            this.descriptionId = key == null ? "entity.minecraft." + this.name
                    : "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return this.descriptionId;
    }

    public Component m_20676_() {
        return Component.m_237115_(this.m_20675_());
    }

    @Override
    public String toString() {
        ResourceLocation key = m_20613_(this);
        return key == null ? this.name : key.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean fireImmune;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private boolean velocityUpdates = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) {
            return new Builder<>(null, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20716_() {
            this.serialize = false;
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        /**
         * The flag is stored but never passed to the built type, unlike Forge, whose built
         * EntityType reports it through shouldReceiveVelocityUpdates.
         */
        public Builder<T> setShouldReceiveVelocityUpdates(boolean value) {
            this.velocityUpdates = value;
            return this;
        }

        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(this.factory, this.category, this.serialize, this.fireImmune, this.dimensions,
                    this.clientTrackingRange, this.updateInterval, name);
        }
    }
}
