package app.model;

import app.util.FileUtils;

public class Teacher {
    public String name;
    public String email;
    public String code;
    public String phone;
    public String address;
    public String role;

    public String getCode() {
        // Unlike getName, this getter calls FileUtils.getLanguage() before returning the code.
        FileUtils.getLanguage();
        return code;
    }

    public Teacher(String name, String email, String code, String phone, String address, String role) {
        this.name = name;
        this.email = email;
        this.code = code;
        this.phone = phone;
        this.address = address;
        this.role = role;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }
}
