/*
 * Collects user profile attributes in a map through chained setters and hands out a copy through
 * toMap. Most named setters write fixed keys prefixed with add_, but setAge writes age.
 * setAttribute accepts any key, so if it uses one of those fixed keys, it and the named setter
 * overwrite each other and whichever runs last wins.
 */
package ai.obmera.cord;

import java.util.HashMap;
import java.util.Map;

/**
 * Cord SDK - User attributes builder
 */
public class User {
    private final Map<String, Object> attributes;

    public User() {
        attributes = new HashMap<>();
    }

    /**
     * Set first name
     */
    public User setFirstName(String firstName) {
        attributes.put("add_first_name", firstName);
        return this;
    }

    /**
     * Set last name
     */
    public User setLastName(String lastName) {
        attributes.put("add_last_name", lastName);
        return this;
    }

    /**
     * Set email
     */
    public User setEmail(String email) {
        attributes.put("add_email", email);
        return this;
    }

    /**
     * Set phone
     */
    public User setPhone(String phone) {
        attributes.put("add_mobile", phone);
        return this;
    }

    /**
     * Set gender
     */
    public User setGender(String gender) {
        attributes.put("add_gender", gender);
        return this;
    }

    /**
     * Set age
     */
    public User setAge(int age) {
        attributes.put("age", age);
        return this;
    }

    /**
     * Set birthday
     */
    public User setBirthday(String birthday) {
        attributes.put("add_birthday", birthday);
        return this;
    }

    /**
     * Set custom attribute
     */
    public User setAttribute(String key, Object value) {
        attributes.put(key, value);
        return this;
    }

    /**
     * Convert to map
     */
    public Map<String, Object> toMap() {
        // Returns a new HashMap, so later setter calls on this User do not alter a map already
        // returned, though the values inside are shared rather than copied.
        return new HashMap<>(attributes);
    }

    /**
     * Create new instance
     */
    public static User create() {
        return new User();
    }
}
