package kz.meltarex.uspevayka.model;

/**
 * One task inside a GroupTask. An id or groupTaskId of -1 means not stored yet. Plain bean
 * getters and setters, so the object can also be written to Firestore as it is.
 */
public class Task {
    /**
     * Stays -1 unless the five-argument constructor gives the stored id.
     */
    private int id = -1;
    /**
     * There is no setter, so order stays 0 unless the full constructor sets it.
     */
    private int order;
    private int groupTaskId = -1;
    private String title;
    private boolean isDone;

    public Task(String title) {
        this.setTitle(title);
    }

    /**
     * For a task of an existing group. The id stays -1 and the order 0.
     */
    public Task(int groupTaskId, String title, boolean isDone) {
        this.setGroupTaskId(groupTaskId);
        this.setTitle(title);
        this.setDone(isDone);
    }

    public Task(int id, int order, int groupTaskId, String title, boolean isDone) {
        this.id = id;
        this.order = order;
        this.setGroupTaskId(groupTaskId);
        this.setTitle(title);
        this.setDone(isDone);
    }

    public int getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public int getGroupTaskId() {
        return groupTaskId;
    }

    public void setGroupTaskId(int groupTaskId) {
        this.groupTaskId = groupTaskId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setDone(boolean done) {
        isDone = done;
    }
}
