package com.melnetix.android.studyspace.objects;

/**
 * A message recipient: a user when category is "Users", otherwise a group.
 */
public class Recipient {
    private int id;
    private String name;
    private String email;
    private String category;
    private String imagePath;
    private String imageIosPath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageIosPath(String imageIosPath) {
        this.imageIosPath = imageIosPath;
    }
}
