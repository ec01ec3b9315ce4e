/*
 * Builds the fixed set of selectable characters and the animation steps each one plays.
 * getAppCharacters creates a new list on each call, in the order ghost, snail, princess, robot,
 * reading each display name from string resources through the given context, so the context must
 * not be null. Each character has a default drawable, a list of Moving steps, a prize drawable
 * used as its happy image and a waiting drawable. All setters are private, so values are fixed
 * after construction, but getMoves hands out the live list.
 */
package kz.meltarex.uspevayka.model;

import android.content.Context;

import java.util.ArrayList;

import kz.meltarex.uspevayka.R;

public class Character {
    /**
     * Stable identifiers that are stored as a child's selected character, unlike the display
     * names, which depend on locale.
     */
    final private static String CHARACTER_GHOST = "id_ghost";
    final private static String CHARACTER_PRINCESS = "id_princess";
    final private static String CHARACTER_ROBOT = "id_robot";
    final private static String CHARACTER_SNAIL = "id_snail";

    private String characterId;
    private String characterName;
    private int defaultResourceId;
    /**
     * This initial empty list is always replaced, since the only constructor calls setMoves.
     */
    private ArrayList<Moving> moves = new ArrayList<>();
    private Integer happyResourceId;
    private Integer waitingResourceId;
    /**
     * Null for all four characters built here.
     */
    private String purchaseId;

    /**
     * One animation step: the drawable to show, a pause in ms before it starts, optional pause
     * values, the moving duration and a teleport flag.
     */
    public static class Moving {
        public int resourceId;
        public int pauseBeforeStart;
        public Integer pauseAfter;
        public Integer pauseTime;
        /**
         * Stays at 3000 ms unless the constructor receives a non-null movingTime.
         */
        public Integer movingTime = 3000;
        public boolean isTeleported = false;

        /**
         * A null movingTime keeps the 3000 ms default; for example the snail's second step passes
         * 6000 and so runs twice as long as its other steps.
         */
        Moving(int resourceId, int pauseBeforeStart, Integer pauseAfter, Integer pauseTime, Integer movingTime, boolean isTeleported) {
            this.resourceId = resourceId;
            this.pauseBeforeStart = pauseBeforeStart;
            this.pauseAfter = pauseAfter;
            this.pauseTime = pauseTime;
            if (movingTime != null) {
                this.movingTime = movingTime;
            }
            this.isTeleported = isTeleported;
        }
    }

    /**
     * Private, so getAppCharacters is the only place that creates characters.
     */
    private Character(String characterId,
                      String characterName,
                      int defaultResourceId,
                      ArrayList<Moving> moves,
                      Integer happyResourceId,
                      Integer waitingResourceId,
                      String purchaseId) {
        this.setCharacterId(characterId);
        this.setCharacterName(characterName);
        this.setDefaultResourceId(defaultResourceId);
        this.setMoves(moves);
        this.setHappyResourceId(happyResourceId);
        this.setWaitingResourceId(waitingResourceId);
        this.setPurchaseId(purchaseId);
    }

    public static ArrayList<Character> getAppCharacters(Context context) {
        ArrayList<Character> appCharacters = new ArrayList<>();

        ArrayList<Moving> movingGhost = new ArrayList<>();
        // The ghost's first step waits 1000 ms and is the only ghost step with the teleport flag
        // set; the others take the defaults.
        movingGhost.add(new Moving(R.drawable.character_ghost_move_0, 1000, null, null, null, true));
        movingGhost.add(new Moving(R.drawable.character_ghost_move_1, 0, null, null, null, false));
        movingGhost.add(new Moving(R.drawable.character_ghost_move_2, 0, null, null, null, false));

        // The default and waiting drawables both reuse the first move frame, as they do for every
        // character in this method.
        Character ghost = new Character(CHARACTER_GHOST,
                context.getString(R.string.character_ghost_name),
                R.drawable.character_ghost_move_0,
                movingGhost,
                R.drawable.character_ghost_prize,
                R.drawable.character_ghost_move_0,
                null);

        ArrayList<Moving> movingSnail = new ArrayList<>();
        movingSnail.add(new Moving(R.drawable.character_snail_move_0, 0, null, null, null, false));
        // The snail's middle step overrides the moving time to 6000 ms.
        movingSnail.add(new Moving(R.drawable.character_snail_move_1, 0, null, null, 6000, false));
        movingSnail.add(new Moving(R.drawable.character_snail_move_2, 0, null, null, null, false));

        Character snail = new Character(CHARACTER_SNAIL,
                context.getString(R.string.character_snail_name),
                R.drawable.character_snail_move_0,
                movingSnail,
                R.drawable.character_snail_prize,
                R.drawable.character_snail_move_0,
                null);

        ArrayList<Moving> movingPrincess = new ArrayList<>();
        movingPrincess.add(new Moving(R.drawable.character_princess_move_0, 0, null, null, null, false));
        movingPrincess.add(new Moving(R.drawable.character_princess_move_1, 0, null, null, null, false));
        // The princess's last step waits 1000 ms and moves for 4000 ms instead of 3000.
        movingPrincess.add(new Moving(R.drawable.character_princess_move_2, 1000, null, null, 4000, false));

        Character princess = new Character(CHARACTER_PRINCESS,
                context.getString(R.string.character_princess_name),
                R.drawable.character_princess_move_0,
                movingPrincess,
                R.drawable.character_princess_prize,
                R.drawable.character_princess_move_0,
                null);


        ArrayList<Moving> movingRobot = new ArrayList<>();
        movingRobot.add(new Moving(R.drawable.character_robot_move_0, 0, null, null, null, false));
        // The robot's middle step waits 3000 ms, moves for 6000 ms and teleports; its last step
        // waits 1200 ms with the default moving time.
        movingRobot.add(new Moving(R.drawable.character_robot_move_1, 3000, null, null, 6000, true));
        movingRobot.add(new Moving(R.drawable.character_robot_move_2, 1200, null, null, null, false));

        Character robot = new Character(CHARACTER_ROBOT,
                context.getString(R.string.character_robot_name),
                R.drawable.character_robot_move_0,
                movingRobot,
                R.drawable.character_robot_prize,
                R.drawable.character_robot_move_0,
                null);

        // This order fixes each character's index in the returned list.
        appCharacters.add(ghost);
        appCharacters.add(snail);
        appCharacters.add(princess);
        appCharacters.add(robot);


        return appCharacters;
    }

    public String getCharacterId() {
        return characterId;
    }

    private void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    public String getCharacterName() {
        return characterName;
    }

    private void setCharacterName(String characterName) {
        this.characterName = characterName;
    }

    public int getDefaultResourceId() {
        return defaultResourceId;
    }

    private void setDefaultResourceId(int defaultResourceId) {
        this.defaultResourceId = defaultResourceId;
    }

    public ArrayList<Moving> getMoves() {
        return moves;
    }

    private void setMoves(ArrayList<Moving> moves) {
        this.moves = moves;
    }

    public Integer getHappyResourceId() {
        return happyResourceId;
    }

    private void setHappyResourceId(Integer happyResourceId) {
        this.happyResourceId = happyResourceId;
    }

    public Integer getWaitingResourceId() {
        return waitingResourceId;
    }

    private void setWaitingResourceId(Integer waitingResourceId) {
        this.waitingResourceId = waitingResourceId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    private void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }
}
