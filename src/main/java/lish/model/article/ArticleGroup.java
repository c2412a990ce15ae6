/*
 * Models a tree of article groups linked through parent and derives display paths by recursing up
 * that chain. getPath joins the ancestors' names with " / ", getPathWithName adds the group's own
 * name, and getGroupPath lists the groups from the root down to this one.
 */
package lish.model.article;

import java.util.ArrayList;
import java.util.List;

import lish.model.common.Code;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Width;

public class ArticleGroup extends Code {
    public static final ArticleGroup $ = Keys.of(ArticleGroup.class);

    public Integer id;

    public ArticleGroup parent;

    public transient List<ArticleGroup> subArticleGroups;

    @Width(250)
    public String getPath() {
        if (Keys.isKeyObject(this)) {
            return (String) Keys.methodOf(this, "path");
        }
        if (parent != null) {
            return parent.getPathWithName();
        } else {
            return null;
        }
    }

    public List<ArticleGroup> getGroupPath() {
        if (parent == null) {
            return List.of(this);
        }
        List<ArticleGroup> path = new ArrayList<>();
        path.addAll(parent.getGroupPath());
        path.add(this);
        return path;
    }

    public String getPathWithName() {
        if (Keys.isKeyObject(this)) {
            // Passing parent and name to Keys.methodOf declares them as the inputs of the derived
            // pathWithName property; otherwise root A with child B yields "A / B" for B.
            return (String) Keys.methodOf(this, "pathWithName", parent, name);
        }
        if (parent != null) {
            return parent.getPathWithName() + " / " + name;
        } else {
            return name;
        }
    }

}
