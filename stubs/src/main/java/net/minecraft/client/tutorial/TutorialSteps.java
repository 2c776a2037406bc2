// Stand-in for Minecraft 1.20.1's net.minecraft.client.tutorial.TutorialSteps (plain replacement; the real game can't be had here).
package net.minecraft.client.tutorial;

public enum TutorialSteps {
    MOVEMENT("movement"), FIND_TREE("find_tree"), PUNCH_TREE("punch_tree"), OPEN_INVENTORY("open_inventory"), CRAFT_PLANKS("craft_planks"), NONE("none");

    private final String name;

    TutorialSteps(String name) {
        this.name = name;
    }

    public String m_120641_() {
        return name;
    }
}
