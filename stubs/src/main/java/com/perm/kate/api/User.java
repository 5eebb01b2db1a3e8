// Stand-in for Kate's VK user, com.perm.kate.api.User (the library is not served anywhere
// reachable): the profile fields the app reads, parsed from a users.get item.
package com.perm.kate.api;

import org.json.JSONObject;

public class User {
    public String first_name;
    public String last_name;
    public String photo_big;

    public static User parse(JSONObject o) {
        User user = new User();
        user.first_name = o.optString("first_name", null);
        user.last_name = o.optString("last_name", null);
        user.photo_big = o.optString("photo_big", null);
        return user;
    }
}
