/*
 * Collects initial answers in one of two forms: a tree of Group and Value nodes built by
 * groupStart, add(path, identifier, value) and groupEnd, or a flat path-to-value map filled by
 * add(formPath, value). getAnswers flattens the tree into the map on its first call when no flat
 * entry exists, numbering repeated sibling groups. setAnswers pushes every entry into a
 * Submission, while setToInitialValue and setToInitialValues later fill single answers and repeat
 * children from the same map. groupsAppearToBePrepopulated, set for oneshot forms or when an index
 * above zero appears, decides whether lookups may fall back to non-indexed paths.
 */
package com.garlelor.android.forms.data.answers;

import android.content.Context;
import android.text.TextUtils;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.Submission;
import com.garlelor.android.forms.data.expressions.DataModelNode;

import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Manages initial (oneshot) answers, caching them until they can be applied to the
 * questions of a form's data model.
 */
public final class InitialAnswers {
    /** root of the internal data model we use to cache answers */
    private Group root;

    /** the current node in our internal data model */
    private Group current;

    /** cached answers keyed by path */
    private HashMap<String, String> answers;

    /** max index for each non-indexed path */
    private HashMap<String, Integer> indices;

    /** whether base64-encoded answers should be dumped to file for initial answers */
    private boolean convertFromBase64;

    /**
     * whether (multiple) group answers appear to be prepopulated; set when any index > 0
     * is encountered
     */
    private boolean groupsAppearToBePrepopulated;

    /**
     * class constructor
     * @param modelName name of the root node of the cached data model
     * @param oneshot whether enclosing form is a oneshot form
     */
    public InitialAnswers(String modelName, boolean oneshot) {
        // The tree starts with only the root, which is also the current group; a oneshot form
        // starts with the prepopulated flag set.
        root = new Group(modelName, null);
        current = root;
        groupsAppearToBePrepopulated = oneshot;
    }

    /**
     * starts a new oneshot group, must be matched by a call to {@link #groupEnd(String)}
     * @param identifier identifier of the oneshot group
     */
    public void groupStart(String identifier) {
        // The new group nests under the current one and becomes current, so calls must pair up
        // like brackets.
        Group g = new Group(identifier, current);
        current.children.add(g);
        current = g;
    }

    /**
     * ends the most recently started oneshot group
     * @param identifier identifier of the oneshot group
     * @throws IllegalStateException the given identifier doesn't match the most recent one
     * passed to {@link #groupStart(String)}
     */
    public void groupEnd(String identifier) {
        // Ending the root makes current null, so any further groupEnd throws here.
        if ((current == null) || !current.identifier.equals(identifier)) {
            throw new IllegalStateException("InitialAnswers structure unbalanced near group end '"
                    + identifier + "'");
        }
        current = current.parent;
    }

    /**
     * adds an initial answer to the current group
     * @param path path of the containing group
     * @param identifier identifier of the answer
     * @param value value of the answer
     * @throws IllegalStateException the given path doesn't match that of the current group
     * claimed by the last call to {@link #groupStart(String)}
     */
    public void add(String path, String identifier, String value) {
        // Only the tail of the path is compared with the current group's identifier; for example
        // "/model/visit" is accepted while the current group is "visit".
        if (!path.endsWith(current.identifier)) {
            throw new IllegalStateException("InitialAnswers structure unbalanced adding '"
                    + path + "/" + identifier + "'");
        }
        current.children.add(new Value(identifier, value));
    }

    /**
     * adds an initial answer to the cache, keyed by the path Submission uses to set answers
     * @param formPath path to the question from the root of the form's data model; a path
     * either ends in a leaf (question) node or a group node
     * @param value serialized form of the initial answer for the question, may be null
     */
    public void add(String formPath, String value) {
        // Once this map exists, getAnswers never rebuilds from the tree, so tree entries added
        // before the first getAnswers are left out if a flat add comes first.
        if (answers == null) {
            answers = new HashMap<String, String>();
        }
        // Any '[' followed by a character other than '0' sets the flag: "/m/g[2]/q" and
        // "/m/g[10]/q" set it, while "/m/g[0]/q" does not. The bound keeps i + 1 inside the
        // string.
        for (int i = 0; i < formPath.length() - 1; ++i) {
            if ((formPath.charAt(i) == '[') && (formPath.charAt(i + 1) != '0')) {
                groupsAppearToBePrepopulated = true;
                break;
            }
        }
        // A repeated path replaces the earlier value, and null values are stored as they are.
        answers.put(formPath, value);
    }

    /**
     * @return cached non-indexed form of internal data model of initial answers
     */
    public HashMap<String, String> getAnswers() {
        if (answers == null) {
            buildAnswers();
        }
        return answers;
    }

    /**
     * sets all initial answers in the cache
     * @param submission Submission to receive initial answers
     */
    public void setAnswers(Submission submission) {
        // This local is the cached map itself, so the removals and replacements below persist in
        // the cache.
        HashMap<String, String> answers = getAnswers();
        Iterator<String> iter = answers.keySet().iterator();
        while (iter.hasNext()) {
            String path = iter.next();
            String value = answers.get(path);
            try {
                // Base64 entries are converted only while convertFromBase64 is set; the submission
                // decodes the value to a file, and the entry is replaced by that file's path,
                // which a later parseInitialAnswer on a file answer can copy from.
                if (convertFromBase64 && submission.isBase64Encoded(path)) {
                    try {
                        File answerFile = submission.setBase64Answer(path, value);
                        if (answerFile == null) {
                            throw new FormException("failed to decode and save base64 answer");
                        }
                        // Replacing the value of an existing key is not a structural change to a
                        // HashMap, so the running iterator stays valid.
                        answers.put(path, answerFile.getAbsolutePath());
                    } catch (Exception e) {
                        // The failed entry is removed through the iterator to avoid a
                        // ConcurrentModificationException, then the error is rethrown so the outer
                        // catch logs it.
                        iter.remove();
                        throw e;
                    }
                } else {
                    // The last argument is true only when groups do not appear to be prepopulated.
                    submission.setInitialAnswer(path, value, !groupsAppearToBePrepopulated);
                }
            } catch (Exception e) {
                // failures are only logged locally
                String msg = "Failed to set initial answer with path '" + path +
                        "' to value '" + value + "' in form '" + submission.getForm().getTitle() +
                        "' - " + e.getClass().getName() + ": " + e.getMessage();
                FormsLog.logErrorLocally("InitialAnswers", "setAnswers", msg);
            }
        }
        // Conversion happens once: a later setAnswers treats those entries, which are now file
        // paths, as ordinary values.
        convertFromBase64 = false;
    }

    /**
     * indicates that base64-encoded initial answers should be dumped to file
     */
    public void convertFromBase64() {
        convertFromBase64 = true;
    }

    /**
     * @param answer answer to be set from cache
     * @param context Android context
     */
    public void setToInitialValue(Answer answer, Context context) {
        // The field is read directly without building it, so nothing is set before add or
        // getAnswers has created the map.
        if ((this.answers != null) && (answer != null)) {
            // try to find the answer by its path first
            String value = answers.get(answer.getPath());
            // The fallback is allowed only when groups are not prepopulated, so every repeat of a
            // group, such as /m/g[1]/q, can take the value stored under /m/g/q.
            if (TextUtils.isEmpty(value) && !groupsAppearToBePrepopulated) {
                // if not found, try to find it as a non-indexed path
                value = answers.get(calculateNonIndexedPath(answer));
            }
            // Empty values count as absent, so the "" count markers buildAnswers adds are never
            // applied.
            if (!TextUtils.isEmpty(value)) {
                try {
                    answer.parseInitialAnswer(context, value);
                } catch (ParseException e) {
                    FormsLog.logErrorLocally("InitialAnswers", "setToInitialValue", e);
                }
            }
        }
    }

    /**
     * sets initial values of all child nodes matching paths in any given repeat answer
     * @param repeat repeat answer whose children should be set from cache
     * @param submission Submission for the repeat's enclosing form
     */
    public void setToInitialValues(RepeatAnswer repeat, Submission submission) {
        // Only subform repeats, or any repeat once groups appear prepopulated, are filled from the
        // cache.
        if ((repeat.getQuestion().isSubform() || groupsAppearToBePrepopulated) &&
                (answers != null)) {
            String path = repeat.getPath();
            Iterator<String> iter = answers.keySet().iterator();
            while (iter.hasNext()) {
                String p = iter.next();
                // Matching on path plus "/" or "[" means "/m/g" catches "/m/g/q" and "/m/g[1]/q"
                // but not "/m/group/q".
                if (p.startsWith(path + "/") || p.startsWith(path + "[")) {
                    String value = answers.get(p);
                    try {
                        submission.setInitialAnswer(p, value, false);
                    } catch (ParseException e) {
                        String msg = "Failed to set initial answer with path '" + p +
                                "' to value '" + value + "' in form '" +
                                submission.getForm().getTitle() + "' - " +
                                e.getClass().getName() + ": " + e.getMessage();
                        FormsLog.logErrorLocally("InitialAnswers", "setToInitialValues", msg);
                    }
                }
            }
        }
    }

    /**
     * @param answer non-null, non-group answer to be sought in the cache
     * @return non-indexed path of the answer, suitable for searching the cache
     */
    private String calculateNonIndexedPath(Answer answer) {
        // Node names are prepended while walking up the parents, and indices are left out; for
        // answer q in group g under root m the builder goes "/" to "/g/" to "/m/g/" and ends as
        // "/m/g/q".
        StringBuilder builder = new StringBuilder("/");
        DataModelNode current = answer.getParent();
        while (current != null) {
            builder.insert(0, current.getNodeName());
            builder.insert(0, "/");
            current = current.getParent();
        }
        builder.append(answer.getNodeName());
        return builder.toString();
    }

    /**
     * builds the non-indexed cache.
     */
    private void buildAnswers() {
        // After flattening, each repeated group path gets a marker entry holding its highest
        // index; a group seen three times under "/m/g" adds "/m/g[2]" with the value "".
        answers = new HashMap<String, String>();
        indices = new HashMap<String, Integer>();
        addToAnswers(root, "");
        Iterator<String> iter = indices.keySet().iterator();
        while (iter.hasNext()) {
            String path = iter.next();
            Integer index = indices.get(path);
            if (index > 0) {
                answers.put(path + '[' + index + ']', "");
            }
        }
    }

    /**
     * adds the given group to the non-indexed cache
     * @param group group whose answers should be added
     * @param path path of containing group for oneshot group, empty string for root
     */
    private void addToAnswers(Group group, String path) {
        // The first group at a path gets index 0 and no suffix, and later ones get [1], [2] and so
        // on; two "visit" groups under "/m" yield "/m/visit/q" and "/m/visit[1]/q", and the repeat
        // also sets the prepopulated flag.
        path += '/' + group.identifier;
        if (indices.containsKey(path)) {
            Integer index = indices.get(path) + 1;
            indices.put(path, index);
            path += "[" + index + "]";
            groupsAppearToBePrepopulated = true;
        } else {
            indices.put(path, 0);
        }

        Iterator<Object> iter = group.children.iterator();
        while (iter.hasNext()) {
            Object child = iter.next();
            if (child instanceof Value) {
                Value v = (Value) child;
                // If one group holds two values with the same identifier, the later one overwrites
                // the earlier.
                answers.put(path + '/' + v.identifier, v.value);
            } else if (child instanceof Group) {
                addToAnswers((Group) child, path);

            } else {
                // Children are only ever Value or Group, so anything else means the tree is
                // corrupt.
                throw new IllegalStateException("InitialAnswers unrecognized group child '"
                        + child.getClass().getName() + "' near '" + path + "'");
            }
        }
    }

    /**
     * child in hierarchical version of cache
     */
    class Value {
        String identifier;
        String value;

        Value(String identifier, String value) {
            this.identifier = identifier;
            this.value = value;
        }
    }

    /**
     * parent node in hierarchical version of cache
     */
    class Group {
        String identifier;
        Group parent;
        Vector<Object> children;

        Group(String identifier, Group parent) {
            children = new Vector<Object>();
            this.identifier = identifier;
            this.parent = parent;
        }
    }
}
