// Stand-in for Minecraft 1.20.1's net.minecraft.client.tutorial.Tutorial (plain replacement; the real game can't be had here).
package net.minecraft.client.tutorial;

public class Tutorial {
    private TutorialSteps step = TutorialSteps.NONE;

    public void m_120588_(TutorialSteps step) {
        // Only stored; the game also writes the step to its options and saves them.
        this.step = step;
    }
}
