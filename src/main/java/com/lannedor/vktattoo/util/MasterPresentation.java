package com.lannedor.vktattoo.util;

import android.text.TextUtils;

import com.lannedor.vktattoo.data.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MasterPresentation {

    /**
     * Groups masters by city (else country), groups in the order they first appear, each led by
     * a section User named after the city, else the country. Masters with neither form one group
     * whose section has an empty name.
     */
    public static List<User> groupUsers(List<User> users) {
        // LinkedHashMap keeps groups in the order their first master appears. A HashMap would
        // shuffle the sections.
        Map<String, List<User>> groups = new LinkedHashMap<String, List<User>>();
        for (User user : users) {
            // The country is part of the key, so equal city names in two countries stay apart.
            String key = sectionName(user) + "\n" + (user.getCountry() == null ? "" : user.getCountry());
            List<User> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<User>();
                groups.put(key, group);
            }
            group.add(user);
        }
        List<User> result = new ArrayList<User>();
        for (List<User> group : groups.values()) {
            User section = new User();
            section.setSection(true);
            // No group is ever empty, since a group is created only when a user is added to it.
            // Every member shares the section name, because it is part of the key.
            section.setName(sectionName(group.get(0)));
            result.add(section);
            result.addAll(group);
        }
        return result;
    }

    /**
     * City wins over country. Null and empty both count as missing, so the result is never null.
     */
    private static String sectionName(User user) {
        if (!TextUtils.isEmpty(user.getCity())) {
            return user.getCity();
        }
        return TextUtils.isEmpty(user.getCountry()) ? "" : user.getCountry();
    }
}
