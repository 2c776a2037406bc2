// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.AdvancementProgress (plain replacement; the real game can't be had here).
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;

/** Which criteria of one advancement a player has, and when each was obtained. */
public class AdvancementProgress {
    /**
     * Each criterion's progress is a Date here, null while not obtained, where the game keeps a
     * CriterionProgress object; the game's percent and progress-text queries are absent.
     */
    private final Map<String, Date> criteria = new LinkedHashMap<>();
    private String[][] requirements = new String[0][];

    public void m_8198_(Map<String, Criterion> criteria, String[][] requirements) {
        this.criteria.keySet().retainAll(criteria.keySet());
        for (String name : criteria.keySet()) {
            this.criteria.putIfAbsent(name, null);
        }
        this.requirements = requirements;
    }

    /** serializeToNetwork: each criterion, with when it was obtained (if it was). */
    public void m_8204_(FriendlyByteBuf buf) {
        buf.m_130130_(criteria.size());
        criteria.forEach((name, date) -> {
            buf.m_130070_(name);
            buf.writeBoolean(date != null);
            if (date != null) {
                buf.writeLong(date.getTime());
            }
        });
    }

    /** fromNetwork: the criteria as sent; the requirements come with m_8198_ on the receiving side. */
    public static AdvancementProgress m_8211_(FriendlyByteBuf buf) {
        AdvancementProgress progress = new AdvancementProgress();
        for (int i = buf.m_130242_(); i > 0; i--) {
            String name = buf.m_130277_();
            progress.criteria.put(name, buf.readBoolean() ? new Date(buf.readLong()) : null);
        }
        return progress;
    }

    /** Done when every requirement group has at least one obtained criterion. */
    public boolean m_8193_() {
        if (requirements.length == 0) {
            return false;
        }
        for (String[] group : requirements) {
            boolean any = false;
            for (String name : group) {
                if (criteria.get(name) != null) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    public boolean m_8196_(String name) {
        if (!criteria.containsKey(name) || criteria.get(name) != null) {
            return false;
        }
        criteria.put(name, new Date());
        return true;
    }

    public boolean m_8209_(String name) {
        if (criteria.get(name) == null) {
            return false;
        }
        criteria.put(name, null);
        return true;
    }

    public Date m_8214_(String name) {
        return criteria.get(name);
    }

    /** When the earliest obtained criterion was obtained; null when none is. */
    public Date m_8221_() {
        Date earliest = null;
        for (Date date : criteria.values()) {
            if (date != null && (earliest == null || date.before(earliest))) {
                earliest = date;
            }
        }
        return earliest;
    }

    public Iterable<String> m_8219_() {
        List<String> out = new ArrayList<>();
        criteria.forEach((name, date) -> {
            if (date == null) {
                out.add(name);
            }
        });
        return out;
    }

    public Iterable<String> m_8220_() {
        List<String> out = new ArrayList<>();
        criteria.forEach((name, date) -> {
            if (date != null) {
                out.add(name);
            }
        });
        return out;
    }
}
