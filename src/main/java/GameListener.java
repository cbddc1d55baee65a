/**
 * The canvas's methods that the other parts of the game call: the start screen, the MIDlet's name
 * entry and the enemies.
 */
public interface GameListener {
    void setNextState(byte targetState, byte loadState, byte releaseState);

    void playMusic(int action);

    void submitScore(String nameInput);

    void resetState();
}
