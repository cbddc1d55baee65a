import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that routes every key press by the current state value. A dialog or prompt that is open
 * takes all input before the state is consulted.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private byte state = 0;
    private static int tickCount;
    private MIDlet midlet;
    private ResourceLoader loader;
    public static int frameCount;
    private Image loadingImage;
    /** 1 while the sound is switched off, 0 while it is on. */
    public static byte difficulty = 1;
    /** Sound volume, 0..100 in steps of 20. */
    public static int volume = 0;
    public Renderer renderer;
    private Image[] imagenes2;
    private byte phase;
    private byte level = 1;
    private MenuScreen menu;
    private byte stage2;
    /**
     * Index of the highlighted spectro on the selection screen. It wraps within 0..2.
     */
    private byte stage;
    private Controller controller;
    private Player player;
    public static Image[] playerImages;
    public static Image[] enemyImages2;
    public static Image[] bulletImages;
    public static Image[] blastImages;
    public static Image[] effectImages;
    public static Image[] backgroundImages;
    private HudPanel hud;
    public static int score;
    private static Image[][] enemyImages;
    /** The game can only be paused while this is 0. */
    private byte flush = 1;
    public static Vector messages;
    /**
     * Page of the pause screen: 0 is the four-item menu, 1 is the volume page, and 2 is a page
     * that only the right soft key leaves.
     */
    private byte counter;
    /**
     * Highlighted pause menu item, which wraps within 0..3.
     */
    private byte menuIndex = 0;
    /** 0 while the start-up sound prompt is shown. */
    private byte soundChosen = 1;
    private byte gameMode = 0;
    /**
     * Indexed by stage, so it must hold three entries before state 8 takes input.
     */
    private Player[] spectros = null;
    private byte cutsceneStep = 0;
    private byte cutsceneFrame = 0;
    private byte leftPressed = 0;
    private byte rightPressed = 0;
    private byte menuBusy = 0;
    private byte arrowDirection = -1;
    private byte arrowTimer = 0;
    private byte selectionBusy = 0;
    private String[] dialogLabels = null;
    private byte dialogPage = -1;
    private byte dialogPageCount = -1;
    private byte[] dialogIcons = null;
    private byte dialogMarker = -1;
    private byte charWidth = 0;
    private byte fontHeight = 0;
    private String[] textLines;
    private String[] dialogPages = null;
    private int textWidth = 0;
    private int textHeight = 60;
    private int typedChars = 0;
    private int currentLine = 0;
    public static int[] rewards;
    private byte savedLives;
    private byte savedAmmo;
    private int savedScore;
    private byte resumePoint;
    /**
     * Continue is offered only while this is above 0. Leaving from level 6 sets it to -1.
     */
    private byte savedLevel;
    private byte exitRequested;
    /** Kind of the open confirmation dialog, 0 when none is open. */
    private byte confirmDialog;

    // Key codes: -6 left soft key, -7 right soft key, -5 fire, -1..-4 up/down/left/right
    protected final void keyPressed(int keyCode) {
        // While the sound prompt is up, only the right soft key counts and every other key is
        // swallowed. A volume above 0 turns sound on and starts track 3 at that volume; a volume
        // of 0 keeps sound off and closes the renderer.
        if (soundChosen == 0) {
            if (keyCode == -7) {
                if (volume > 0) {
                    difficulty = 0;
                    playMusic(3);
                    renderer.setVolume(volume);
                } else {
                    difficulty = 1;
                    if (renderer != null) {
                        renderer.close();
                    }
                }
                menu.needsRedraw = 1;
                soundChosen = 1;
            }
            return;
        }
        // An open confirmation takes every key. The right soft key closes it with no action. The
        // left soft key runs the action for its kind and then closes it. Other keys are ignored.
        if (confirmDialog > 0) {
            switch (keyCode) {
                case -7:
                    closeConfirm();
                    break;
                case -6:
                    if (confirmDialog == 1) {
                        refreshMenu();
                    } else if (confirmDialog == 2) {
                        // Kind 2 leaves the pause for state 1, clears progress and loads stage 7.
                        switchState((byte) 1, (byte) 3, (byte) 5);
                        resetProgress();
                        loadStage(7);
                    } else if (confirmDialog == 3) {
                        clearRecords();
                        refreshMenu();
                    }
                    closeConfirm();
                    return;
                default:
                    break;
            }
            return;
        }
        switch (state) {
            case 0:
                // The intro screen handles its own keys.
                IntroScreen.keyPressed(keyCode);
                return;
            case 1:
                // This block runs before the per-screen switch below, so one press can reach both.
                // Because submenuOpen is tested here before the switch sets it, the first select
                // press on item 0 only opens the submenu. A second press starts the game.
                if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
                    if (menu.selected == 0 && menu.submenuOpen == 1) {
                        // Both choices enter selection with gameMode -1. Choice 0 starts at level
                        // 1 with resumePoint -1; choice 1 starts at level 10 with resumePoint 0.
                        if (menu.submenuChoice == 0) {
                            switchState((byte) 8, (byte) 4, (byte) 3);
                            gameMode = -1;
                            level = 1;
                            resumePoint = -1;
                        } else {
                            switchState((byte) 8, (byte) 4, (byte) 3);
                            gameMode = -1;
                            level = 10;
                            resumePoint = 0;
                        }
                    } else if (menu.selected == 1) {
                        // A savedLevel of 0 or -1 leaves this press without effect.
                        if (savedLevel > 0) {
                            level = savedLevel;
                            gameMode = 0;
                            resumePoint = -1;
                            switchState((byte) 8, (byte) 4, (byte) 3);
                        }
                    } else if (menu.selected == 6) {
                        midlet.openLink();
                    } else if (menu.selected == 7) {
                        openConfirm((byte) 3);
                    }
                }
                if (menu != null) {
                    switch (menu.screen) {
                        case 0:
                            switch (keyCode) {
                                case -7:
                                    // Closing the submenu is refused while the menu is still
                                    // sliding.
                                    if (menu.submenuOpen == 1 && menu.moving == 0) {
                                        menu.submenuOpen = 0;
                                        menu.slideRight = 1;
                                        menu.arrowDirection = 4;
                                        menu.selected = 0;
                                        menu.needsRedraw = 1;
                                        menu.slideFrame = 0;
                                        // Restores the main menu item order when the submenu
                                        // closes.
                                        menu.itemOrder = new byte[] {6, 0, 1, 2, 3, 4, 5, 7};
                                    }
                                    break;
                                case -6:
                                case -5:
                                case Canvas.KEY_NUM5:
                                    if (menu.moving == 0 && menu.submenuOpen == 0) {
                                        if (menu.selected == 0) {
                                            menu.submenuOpen = 1;
                                            menu.slideRight = 1;
                                            menu.arrowDirection = 6;
                                            menu.slideFrame = 0;
                                            menu.submenuChoice = 0;
                                            menu.resetAnimation();
                                            menu.submenuFlags = new byte[] {1, 0, 1, 0, 1};
                                        } else if (menu.selected != 1 && menu.selected != 6 && menu.selected != 7) {
                                            menu.screen = menu.selected;
                                            menu.page = 0;
                                            menu.pageTransition = 0;
                                            menu.resetAnimation();
                                            menu.scrollOffset = 0;
                                            if (menu.selected == 4) {
                                                menu.listIndex = 0;
                                            }
                                        }
                                    }
                                    break;
                                case -4:
                                case Canvas.KEY_NUM6:
                                    if (menu.moving == 0) {
                                        if (menu.submenuOpen == 0) {
                                            // Main items wrap within 0..7, and submenu choices
                                            // wrap within 0..1.
                                            menu.selected++;
                                            if (menu.selected > 7) {
                                                menu.selected = 0;
                                            }
                                        } else {
                                            menu.submenuChoice++;
                                            if (menu.submenuChoice > 1) {
                                                menu.submenuChoice = 0;
                                            }
                                        }
                                        menu.slideRight = 1;
                                        menu.arrowDirection = 6;
                                        menu.slideFrame = 0;
                                    }
                                    break;
                                case -3:
                                case Canvas.KEY_NUM4:
                                    if (menu.moving == 0) {
                                        if (menu.submenuOpen == 0) {
                                            menu.selected--;
                                            if (menu.selected < 0) {
                                                menu.selected = 7;
                                            }
                                        } else {
                                            menu.submenuChoice--;
                                            if (menu.submenuChoice < 0) {
                                                menu.submenuChoice = 1;
                                            }
                                        }
                                        menu.slideLeft = 1;
                                        menu.arrowDirection = 4;
                                        menu.slideFrame = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (keyCode) {
                                case -7:
                                    menu.pageTransition = 1;
                                    menu.needsRedraw = 1;
                                    break;
                                case -4:
                                case Canvas.KEY_NUM6:
                                    // Page 0 and page 1 use different transition codes in each
                                    // direction.
                                    if (menu.page == 0) {
                                        menu.pageTransition = 6;
                                        break;
                                    }
                                    menu.pageTransition = 8;
                                    break;
                                case -3:
                                case Canvas.KEY_NUM4:
                                    if (menu.page == 1) {
                                        menu.pageTransition = 4;
                                        break;
                                    }
                                    menu.pageTransition = 2;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (keyCode) {
                                case -7:
                                    // Leaving at volume 0 marks sound as off and stops playback.
                                    if (volume == 0) {
                                        difficulty = 1;
                                        if (menu.canvas.renderer != null) {
                                            menu.canvas.renderer.stop();
                                        }
                                    }
                                    menu.screen = 0;
                                    menu.needsRedraw = 1;
                                    break;
                                case -4:
                                case Canvas.KEY_NUM6:
                                    // Volume moves in steps of 20 and is capped at 100, so 80 goes
                                    // to 100 and 100 stays at 100. If sound was off, it is turned
                                    // on, and the music starts when nothing is playing; otherwise
                                    // only the volume is set.
                                    if ((volume += 20) >= 100) {
                                        volume = 100;
                                    }
                                    if (difficulty == 1) {
                                        difficulty = 0;
                                        if (menu.canvas.musicState() == 0) {
                                            menu.canvas.playMusic(3);
                                            break;
                                        }
                                        menu.canvas.renderer.setVolume(volume);
                                        break;
                                    }
                                    if (menu.canvas.musicState() != 0) {
                                        menu.canvas.renderer.setVolume(volume);
                                    }
                                    break;
                                case -3:
                                case Canvas.KEY_NUM4:
                                    // Reaching 0 marks sound as off but does not stop playback;
                                    // that happens when the screen is left at volume 0.
                                    if ((volume -= 20) <= 0) {
                                        volume = 0;
                                        difficulty = 1;
                                    }
                                    if (menu.canvas.musicState() != 0) {
                                        menu.canvas.renderer.setVolume(volume);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (keyCode) {
                                case -7:
                                    menu.screen = 0;
                                    menu.needsRedraw = 1;
                                    break;
                                case -4:
                                case Canvas.KEY_NUM6:
                                    menu.listIndex++;
                                    // Keeps listIndex at or below the last entry of listEntries.
                                    if (menu.listIndex > menu.listEntries.size() - 1) {
                                        menu.listIndex = (byte) (menu.listEntries.size() - 1);
                                    }
                                    break;
                                case -3:
                                case Canvas.KEY_NUM4:
                                    menu.listIndex--;
                                    if (menu.listIndex < 0) {
                                        menu.listIndex = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            if (keyCode == -7) {
                                menu.screen = 0;
                                menu.needsRedraw = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 3:
                if (keyCode == -6) {
                    // Pausing needs flush to be 0. Input state 0 is applied before switching to
                    // the pause.
                    if (player != null && flush == 0) {
                        player.applyInput((byte) 0);
                        switchState((byte) 4, (byte) 7, (byte) -1);
                        return;
                    }
                    break;
                }
                if (player != null) {
                    // All gameplay keys are ignored while the player is locked.
                    if (player.locked == 0) {
                        switch (keyCode) {
                            case -7:
                            case Canvas.KEY_NUM0:
                                if (player.ammo > 0) {
                                    // A new shot only once the previous one has travelled far enough
                                    if (player.bullets.size() > 0) {
                                        // Adds a shot only while the newest bullet's first part is
                                        // under 100 distance.
                                        if (((Bullet) player.bullets.elementAt(player.bullets.size() - 1)).parts[0].distance < 100) {
                                            player.bullets.addElement(new Bullet(player.posX, player.posY, player.direction, player));
                                            player.ammo -= 0;
                                        }
                                        break;
                                    }
                                    // With no bullets in flight, the shot is fired without the
                                    // spacing check.
                                    player.bullets.addElement(new Bullet(player.posX, player.posY, player.direction, player));
                                    player.ammo -= 0;
                                }
                                break;
                            case -5:
                            case Canvas.KEY_NUM5:
                                // A special needs attackState to be nonzero and at least one
                                // special left. A chargeCount of exactly 12 is reset to 0 and adds
                                // a special.
                                if (player.attackState != 0 && player.specials > 0) {
                                    player.attackState = 0;
                                    player.animation = 2;
                                    player.animFrame = 0;
                                    player.specials -= 0;
                                    player.specialTimer = 0;
                                    if (player.chargeCount == 12) {
                                        player.chargeCount = 0;
                                        player.specials++;
                                    }
                                }
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                // Direction bits are 1 up, 2 down, 4 left and 8 right; keyReleased
                                // clears them. moveDirection is 2 for right and 4 for left.
                                player.keys |= 8;
                                player.moveDirection = 2;
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                player.keys |= 4;
                                player.moveDirection = 4;
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                                player.keys |= 2;
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                player.keys |= 1;
                                break;
                            default:
                                break;
                        }
                        // Passes Input.state rather than player.keys.
                        player.applyInput(Input.state);
                    }
                    return;
                }
                break;
            case 4:
                // The pause screen reuses the canvas keys for its own pages.
                switch (counter) {
                    case 0:
                        switch (keyCode) {
                            case -5:
                            case Canvas.KEY_NUM5:
                                // Item 0 asks for confirmation of kind 2, item 1 returns to play,
                                // and items 2 and 3 open the other pause pages.
                                if (menuIndex == 0) {
                                    openConfirm((byte) 2);
                                } else if (menuIndex == 1) {
                                    switchState((byte) 3, (byte) -2, (byte) 7);
                                } else if (menuIndex == 2) {
                                    counter = 1;
                                } else if (menuIndex == 3) {
                                    counter = 2;
                                }
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                // Selection cannot move while menuBusy is set. Resetting
                                // frameCount restarts the arrow animation.
                                if (menuBusy == 0) {
                                    menuIndex++;
                                    if (menuIndex > 3) {
                                        menuIndex = 0;
                                    }
                                    rightPressed = 1;
                                    arrowDirection = 6;
                                    frameCount = 0;
                                }
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                if (menuBusy == 0) {
                                    menuIndex--;
                                    if (menuIndex < 0) {
                                        menuIndex = 3;
                                    }
                                    leftPressed = 1;
                                    arrowDirection = 4;
                                    frameCount = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 1:
                        switch (keyCode) {
                            case -7:
                                if (volume == 0) {
                                    difficulty = 1;
                                    if (renderer != null) {
                                        renderer.stop();
                                    }
                                }
                                counter = 0;
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                if ((volume += 20) >= 100) {
                                    volume = 100;
                                }
                                // Same volume rules as the menu volume screen.
                                if (difficulty == 1) {
                                    difficulty = 0;
                                    if (musicState() == 0) {
                                        playMusic(3);
                                        return;
                                    }
                                    renderer.setVolume(volume);
                                    return;
                                }
                                if (musicState() != 0) {
                                    renderer.setVolume(volume);
                                }
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                if ((volume -= 20) <= 0) {
                                    volume = 0;
                                    difficulty = 1;
                                }
                                if (musicState() != 0) {
                                    renderer.setVolume(volume);
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 2:
                        if (keyCode == -7) {
                            counter = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                if (keyCode == -7) {
                    // Levels other than 6, up to 10, store level, ammo, lives and score for
                    // Continue. They also release the enemy images and the controller. Levels
                    // above 10 return to the main screen without saving.
                    if (level != 6 && level <= 10) {
                        savedLevel = level;
                        savedAmmo = player.ammo;
                        savedLives = player.lives;
                        savedScore = score;
                        switchState((byte) 3, (byte) 5, (byte) 6);
                        if (enemyImages != null) {
                            enemyImages = null;
                        }
                        if (controller != null) {
                            controller = null;
                        }
                        return;
                    }
                    if (level == 6) {
                        midlet.prepareMainScreen();
                        midlet.display.setCurrent(midlet.mainScreen);
                        // After level 6, savedLevel -1 turns Continue off while ammo, lives and
                        // score are still kept.
                        savedLevel = -1;
                        savedAmmo = player.ammo;
                        savedLives = player.lives;
                        savedScore = score;
                    } else {
                        midlet.prepareMainScreen();
                        midlet.display.setCurrent(midlet.mainScreen);
                    }
                    // Every exit to the main screen starts the next game from level 1.
                    level = 1;
                    return;
                }
                break;
            case 6:
                if (keyCode == -7) {
                    // The right soft key stops the music if sound is on and leaves for the main
                    // screen. The left soft key reloads stage 6 and returns to play with 3 lives.
                    if (difficulty == 0) {
                        renderer.stop();
                    }
                    midlet.prepareMainScreen();
                    midlet.display.setCurrent(midlet.mainScreen);
                    return;
                }
                if (keyCode == -6) {
                    loadStage(6);
                    setState((byte) 3);
                    player.lives = 3;
                    player.respawn();
                    if (difficulty == 0) {
                        renderer.play();
                        return;
                    }
                }
                break;
            case 8:
                // Character selection among the three spectros
                if (stage2 == 1 && selectionBusy == 0) {
                    switch (keyCode) {
                        case -7:
                            switchState((byte) 1, (byte) 3, (byte) 4);
                            break;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            stage2 = 2;
                            spectros[stage].chosen = 1;
                            frameCount = 0;
                            return;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // Stage wraps within 0..2, matching the three spectros.
                            stage++;
                            if (stage > 2) {
                                stage = 0;
                            }
                            spectros[stage].resetAnimation();
                            frameCount = 0;
                            rightPressed = 1;
                            arrowDirection = 6;
                            arrowTimer = 4;
                            return;
                        case -3:
                        case Canvas.KEY_NUM4:
                            stage--;
                            if (stage < 0) {
                                stage = 2;
                            }
                            spectros[stage].resetAnimation();
                            frameCount = 0;
                            leftPressed = 1;
                            arrowDirection = 4;
                            arrowTimer = 4;
                            return;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 9:
                // Below phase 6 the right soft key and fire both advance the text. From phase 6
                // on, only fire acts, and it returns to the menu.
                if (phase < 6) {
                    switch (keyCode) {
                        case -7:
                        case -5:
                        case Canvas.KEY_NUM5:
                            if (phase < 2) {
                                // A press on a fully typed line moves to the next line; otherwise
                                // the rest of the current line is shown at once. Reaching line
                                // index 3 sets phase 1, and finishing the last line sets phase 2.
                                if (typedChars == textLines[currentLine].length()) {
                                    if (currentLine < textLines.length - 1) {
                                        currentLine++;
                                        typedChars = 0;
                                        if (currentLine == 3) {
                                            phase = 1;
                                        }
                                    } else {
                                        phase = 2;
                                    }
                                } else if (typedChars < textLines[currentLine].length()) {
                                    // Show the rest of the line at once
                                    typedChars = textLines[currentLine].length();
                                }
                            } else if (phase < 6) {
                                // Phases 2 to 5 jump straight to 6 on a press.
                                phase = 6;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    switchState((byte) 1, (byte) 3, (byte) 2);
                }
                return;
            case 10:
                switch (keyCode) {
                    case -5:
                    case Canvas.KEY_NUM5:
                        // A press on a fully typed line moves to the next line. After the last
                        // line of a page it turns the page.
                        if (typedChars == textLines[currentLine].length()) {
                            if (currentLine < textLines.length - 1) {
                                currentLine++;
                                typedChars = 0;
                                break;
                            }
                            dialogPage++;
                            // After the last page the dialog data is dropped and talkFinished is
                            // set. A pending player event then starts state 11 from step 0 with
                            // input cleared; otherwise play resumes in state 3.
                            if (dialogPage >= dialogPageCount) {
                                dialogLabels = null;
                                dialogPages = null;
                                dialogIcons = null;
                                player.talkFinished = 1;
                                if (player.pendingEvent != 0) {
                                    cutsceneStep = 0;
                                    cutsceneFrame = 0;
                                    player.applyInput((byte) 0);
                                    setState((byte) 11);
                                    break;
                                }
                                setState((byte) 3);
                                break;
                            }
                            // Characters that fit in the text box
                            textLines = wrapText(dialogPages[dialogPage], textWidth / charWidth * (textHeight / (fontHeight + 4)));
                            currentLine = 0;
                            typedChars = 0;
                            dialogMarker = -1;
                            break;
                        }
                        if (typedChars < textLines[currentLine].length()) {
                            typedChars = textLines[currentLine].length();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                if (keyCode == -7) {
                    // This state only records the exit request.
                    exitRequested = 1;
                }
                break;
            case 110:
                switch (keyCode) {
                    case -7:
                        // The right soft key quits. The left soft key opens the link first and
                        // then quits.
                        midlet.notifyDestroyed();
                        System.gc();
                        break;
                    case -6:
                        midlet.openLink();
                        midlet.notifyDestroyed();
                        System.gc();
                        return;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Releases only clear direction bits and moveDirection; they do not call applyInput.
     */
    protected final void keyReleased(int keyCode) {
        switch (state) {
            case 1:
                // Menu screens ignore releases.
                if (menu != null) {
                    return;
                }
                break;
            case 3:
            // The pause state also clears bits, so a key released during the pause does not stay
            // set afterwards.
            case 4:
                if (player != null) {
                    if (player.locked == 0) {
                        switch (keyCode) {
                            case -4:
                            case Canvas.KEY_NUM6:
                                player.keys &= ~8;
                                player.moveDirection = 0;
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                player.keys &= ~4;
                                player.moveDirection = 0;
                                return;
                            case -2:
                            case Canvas.KEY_NUM8:
                                player.keys &= ~2;
                                player.moveDirection = 0;
                                return;
                            case -1:
                            case Canvas.KEY_NUM2:
                                player.keys &= ~1;
                                player.moveDirection = 0;
                                return;
                            default:
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
