package net.lanranor.contentmanager.callback.post.jsonbody;

/**
 * A person to create or update; a team of 0 is no team.
 */
public class NewPerson {
    /**
     * Matched against the person table's _id when the team is stored locally.
     */
    public int id;
    public int team;
}
