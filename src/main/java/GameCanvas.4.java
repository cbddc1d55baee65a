import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
   private byte state = 0;
   private static int frameDelay;
   private MIDlet midlet;
   private ResourceLoader loader;
   public static int frameCount;
   private Image launcherImg;
   public static byte difficulty = 1;
   public Renderer renderer;
   private Image[] menuGfx;
   private byte subState;
   private byte stage = 1;
   private MenuScreen menu;
   private byte takeoffPhase;
   private byte heroIndex;
   private Controller controller;
   private Player player;
   public static Image[] playerImages;
   public static Image[] enemyImages;
   public static Image[] bombImages;
   public static Image[] bulletImages;
   public static Image[] backgroundImages;
   public static Image[] explosionImages;
   private Image[] bossGfx;
   private HUD hud;
   public static int score;
   private byte introFlag = 1;
   public static Vector messages;
   private byte menuCursor = 0;
   private byte active = 1;
   private byte nextState = 0;
   private byte nextSubState = -1;
   private byte savedState = 0;
   private Player[] planes = null;
   private byte bannerPhase = 0;
   private byte bannerAlpha = 0;
   private byte bannerOffset = 0;
   private byte cursorX = 0;
   private byte cursorY = 0;
   private byte[] slotOrder = null;
   private int[] wingY = null;
   private byte eyeY = 0;
   private int pulse = 0;
   private byte rollTimer = -1;
   private byte flashLevel = 0;
   private int[] trailY;
   private int transitionProgress = 0;
   private byte launchState = 0;
   private int[][] sprites = null;
   private int lineTimer = 0;
   private byte counterY = -1;
   private byte bannerWidth = 0;
   private String[] sonarPings;
   private int charCount = 0;
   private int counter = 0;
   private byte[][] movePatterns;
   private byte[] movePattern2;
   public static int[] playerPositions;
   private int calcStage;
   private byte barWidth;
   private int splitX;
   private int[] splitSteps;
   private byte playerHeroIndex;
   private HUD[] resultGfx;
   private int[] scorePositions;
   private byte slideDirection;
   private int[] slideSteps;
   private byte flashTimer;
   private byte suspended;

   public final void run() {
      try {
         while(true) {
            long time = System.currentTimeMillis();
            long delay;
            if(this.suspended <= 0 && this.active != 0) {
               ++frameCount;
               if(frameCount > 1000) {
                  frameCount = 0;
                  System.gc();
               }

               switch(this.state) {
               case 1:
                  if(this.menu != null) {
                     MenuScreen menu = this.menu;
                     ++menu.tick;
                     if(menu.tick > 50) {
                        menu.tick = 0;
                     }

                     if(menu.fadeDirection == 0) {
                        ++menu.fadeIndex;
                        if(menu.fadeIndex > menu.fadeLevels.length - 1) {
                           menu.fadeIndex = (byte)(menu.fadeLevels.length - 1);
                        }
                     } else {
                        --menu.fadeIndex;
                        if(menu.fadeIndex < 0) {
                           menu.fadeIndex = 0;
                        }
                     }

                     switch(menu.mode) {
                     case 0:
                        if(menu.tick % 2 == 0) {
                           if(menu.keyFlashUp > 0) {
                              menu.keyFlashUp = 0;
                           }

                           if(menu.keyFlashDown > 0) {
                              menu.keyFlashDown = 0;
                           }
                        }

                        if(menu.rollTimer > 0) {
                           ++menu.rollStep;
                           if(menu.rollStep > menu.rollOffsets.length - 1) {
                              menu.rollOffset = 0;
                              menu.rollStep = 0;
                              menu.rollTimer = 0;
                              menu.currentItem = menu.items[menu.selection];
                              menu.currentTitle = menu.titles[menu.titleIndex];
                           } else if(menu.rollTimer == 4) {
                              menu.rollOffset = menu.rollOffsets[menu.rollStep];
                           } else {
                              menu.rollOffset = -menu.rollOffsets[menu.rollStep];
                           }
                        }
                        break;
                     case 2:
                        if(menu.slideMode == 0) {
                           if(menu.slideStep < menu.slideSteps.length - 1) {
                              ++menu.slideStep;
                           }
                        } else if(menu.slideMode == 1) {
                           if(menu.slideStep > 0) {
                              --menu.slideStep;
                           } else {
                              menu.mode = 0;
                           }
                        } else if(menu.slideMode == 4) {
                           if(menu.slideStep > 0) {
                              --menu.slideStep;
                           } else {
                              menu.page = 0;
                              menu.slideMode = 0;
                           }
                        } else if(menu.slideMode == 6) {
                           if(menu.slideStep > 0) {
                              --menu.slideStep;
                           } else {
                              menu.page = 1;
                              menu.slideMode = 0;
                           }
                        } else if(menu.slideMode == 2) {
                           if(menu.slideStep > 0) {
                              --menu.slideStep;
                           } else {
                              menu.page = 1;
                              menu.slideMode = 0;
                           }
                        } else if(menu.slideMode == 8) {
                           if(menu.slideStep > 0) {
                              --menu.slideStep;
                           } else {
                              menu.page = 0;
                              menu.slideMode = 0;
                           }
                        }
                        break;
                     default:
                        break;
                     }
                  }
                  break;
               case 2:
                  this.transitionProgress += 5;
                  if(this.nextState == 5) {
                     if(this.transitionProgress == 10) {
                        this.releaseResources(this.nextSubState);
                     }

                     this.loadStage((int)this.nextState);
                  } else if(this.transitionProgress == 50) {
                     if(this.nextSubState >= 0) {
                        this.releaseResources(this.nextSubState);
                     }

                     this.loadStage((int)this.nextState);
                  }

                  if(this.transitionProgress >= 100) {
                     this.transitionProgress = 100;
                     byte target = this.savedState;
                     if(this.nextState == 2) {
                        if(difficulty == 0) {
                           this.showScreen(0);
                        }
                     } else if(this.nextState != 3 && this.nextState != 7) {
                        if(this.nextState == 4) {
                           if(difficulty == 0) {
                              this.showScreen(1);
                           }
                        } else if((this.nextState == 5 || this.nextState == -2) && difficulty == 0) {
                           this.showScreen(2);
                        }
                     } else if(difficulty == 0) {
                        this.showScreen(3);
                     }

                     this.nextState = -1;
                     this.nextSubState = -1;
                     this.setState(target);
                  }
                  break;
               case 3:
                  this.updateFrame();
                  break;
               case 4:
                  if(frameCount % 2 == 0) {
                     if(this.cursorX > 0) {
                        this.cursorX = 0;
                     }

                     if(this.cursorY > 0) {
                        this.cursorY = 0;
                     }
                  }

                  if(this.rollTimer > 0) {
                     ++this.eyeY;
                     if(this.eyeY > this.wingY.length - 1) {
                        this.pulse = 0;
                        this.eyeY = 0;
                        this.rollTimer = 0;
                        this.movePattern2 = this.movePatterns[this.menuCursor];
                     } else if(this.rollTimer == 4) {
                        this.pulse = this.wingY[this.eyeY];
                     } else {
                        this.pulse = -this.wingY[this.eyeY];
                     }
                  }
                  break;
               case 5:
               case 7:
               default:
                  break;
               case 6:
                  this.updateFrame();
                  break;
               case 8:
                  // shift the trail and add a new random point at the front
                  if(this.trailY != null) {
                     for(int i = this.trailY.length - 1; i > 0; --i) {
                        this.trailY[i] = this.trailY[i - 1];
                     }

                     this.trailY[0] = Config.randomInt(0, Config.height);
                  }

                  if(this.planes != null) {
                     Player plane = this.planes[this.heroIndex];
                     ++plane.tick;
                     if(plane.tick > 100) {
                        plane.tick = 1;
                     }

                     if(plane.shooting == 0) {
                        plane.fire();
                     }

                     int i;
                     for(i = 0; i < plane.bullets.size(); ++i) {
                        Bullet bullet;
                        (bullet = (Bullet)plane.bullets.elementAt(i)).update();
                     }

                     for(i = 0; i < plane.bullets.size(); ++i) {
                        Entity entity;
                        if(((entity = (Bullet)plane.bullets.elementAt(i)).posX > Config.width + 20 || entity.posX < 120 || entity.posY < -10) && plane.bullets.size() > 0) {
                           plane.bullets.removeElementAt(i);
                        }
                     }

                     byte launch;
                     switch(plane.movePhase) {
                     case 0:
                        plane.offset -= plane.speed + 2;
                        if(plane.offset < Config.height * 3 / 5) {
                           plane.offset = Config.height * 3 / 5;
                           plane.movePhase = 1;
                           plane.shooting = 0;
                           plane.tick = 0;
                        }
                     default:
                        launch = -1;
                        break;
                     case 1:
                        launch = 0;
                     }

                     this.launchState = launch;
                  }

                  if(this.takeoffPhase == 2) {
                     if(frameCount % 10 == 0) {
                        this.takeoffPhase = 3;
                     }
                  } else if(this.takeoffPhase == 3) {
                     if(this.planes != null) {
                        this.planes[this.heroIndex].offset -= this.planes[this.heroIndex].speed + 2;
                     }

                     if(this.planes[this.heroIndex].offset < 30) {
                        this.setNextState((byte)3, (byte)5, (byte)4);
                     }
                  } else {
                     if(frameCount % 3 == 0) {
                        if(this.cursorX > 0) {
                           this.cursorX = 0;
                        }

                        if(this.cursorY > 0) {
                           this.cursorY = 0;
                        }
                     }

                     if(this.rollTimer > 0) {
                        ++this.eyeY;
                        if(this.eyeY > this.wingY.length - 1) {
                           this.pulse = 0;
                           this.eyeY = 0;
                           this.rollTimer = 0;
                           if(this.heroIndex == 0) {
                              this.slotOrder = new byte[]{1, 2, 0, 1, 2};
                           } else if(this.heroIndex == 2) {
                              this.slotOrder = new byte[]{0, 1, 2, 0, 1};
                           } else {
                              this.slotOrder = new byte[]{2, 0, 1, 2, 0};
                           }
                        } else {
                           if(this.eyeY % 2 == 0 && this.flashLevel > 0) {
                              --this.flashLevel;
                           }

                           if(this.rollTimer == 4) {
                              this.pulse = this.wingY[this.eyeY];
                           } else {
                              this.pulse = -this.wingY[this.eyeY];
                           }
                        }
                     }
                  }
                  break;
               case 9:
                  if(this.subState >= 0 && this.subState <= 2) {
                     if(this.charCount == this.sonarPings[this.counter].length()) {
                        ++this.lineTimer;
                     }

                     if(this.lineTimer >= 40) {
                        if(this.counter < this.sonarPings.length - 1) {
                           ++this.counter;
                           this.charCount = 0;
                           if(this.counter == 3) {
                              this.subState = 1;
                           }
                        } else {
                           this.subState = 2;
                        }

                        this.lineTimer = 0;
                     }

                     if(this.subState > 0) {
                        this.sprites[0][0] -= this.sprites[0][2];
                        if(this.sprites[0][0] <= this.sprites[0][1]) {
                           this.sprites[0][0] = this.sprites[0][1];
                        }

                        this.sprites[1][0] += this.sprites[1][2];
                        if(this.sprites[1][0] >= this.sprites[1][1]) {
                           this.sprites[1][0] = this.sprites[1][1];
                        }

                        this.sprites[2][0] += this.sprites[2][2];
                        if(this.sprites[2][0] >= this.sprites[2][1]) {
                           this.sprites[2][0] = this.sprites[2][1];
                        }

                        if(this.sprites[1][0] == -20) {
                           this.subState = 3;
                        }
                     }
                  } else {
                     if(this.subState == 3) {
                        this.sprites[0][0] -= this.sprites[0][2];
                        if(this.sprites[0][0] <= this.sprites[0][1]) {
                           this.sprites[0][0] = this.sprites[0][1];
                        }

                        this.sprites[1][0] += this.sprites[1][2];
                        if(this.sprites[1][0] >= this.sprites[1][1]) {
                           this.sprites[1][0] = this.sprites[1][1];
                        }

                        this.sprites[2][0] += this.sprites[2][2];
                        if(this.sprites[2][0] >= this.sprites[2][1]) {
                           this.sprites[2][0] = this.sprites[2][1];
                        }

                        if(this.sprites[0][0] == this.sprites[0][1] && this.sprites[1][0] == this.sprites[1][1]) {
                           this.flashTimer = 5;
                           this.subState = 4;
                           frameCount = 0;
                        }
                     } else if(this.subState == 4) {
                        this.sprites[5][0] -= this.sprites[6][2]++;
                        if(this.sprites[5][0] <= this.sprites[5][1]) {
                           this.sprites[5][0] = this.sprites[5][1];
                        }

                        this.sprites[6][0] -= this.sprites[6][2]++;
                        if(this.sprites[6][0] <= this.sprites[6][1]) {
                           this.sprites[6][0] = this.sprites[6][1];
                        }

                        this.sprites[3][0] -= this.sprites[3][2] += 3;
                        if(this.sprites[3][0] <= this.sprites[3][1]) {
                           this.sprites[3][0] = this.sprites[3][1];
                        }

                        this.sprites[4][0] += this.sprites[4][2] += 3;
                        if(this.sprites[4][0] >= this.sprites[4][1]) {
                           this.sprites[4][0] = this.sprites[4][1];
                        }

                        if(this.sprites[3][0] == this.sprites[3][1] && this.sprites[4][0] == this.sprites[4][1]) {
                           this.flashTimer = 5;
                           this.subState = 5;
                           frameCount = 0;
                        }

                        this.tickCountdown();
                     } else if(this.subState == 5) {
                        this.tickCountdown();
                        if(frameCount == 20) {
                           frameCount = 0;
                           this.subState = 6;
                           this.flashTimer = 5;
                        }
                     } else if(this.subState == 6) {
                        this.tickCountdown();
                     }
                  }
                  break;
               case '\n':
                  if(this.counterY < 2) {
                     ++this.counterY;
                  }
                  break;
               case '\u000b':
                  switch(this.bannerPhase) {
                  case 0:
                     this.bannerAlpha += 10;
                     if(this.bannerAlpha > 100) {
                        this.bannerAlpha = 100;
                        this.bannerPhase = 1;
                        frameCount = 0;
                     }
                     break;
                  case 1:
                     this.bannerOffset -= 4;
                     if(this.bannerOffset < -(this.bannerWidth + 1)) {
                        this.bannerPhase = 2;
                        frameCount = 0;
                     }
                     break;
                  case 2:
                     if(frameCount > 50) {
                        this.bannerPhase = 3;
                     }
                     break;
                  case 3:
                     this.bannerOffset += 4;
                     if(this.bannerOffset > 0) {
                        this.bannerOffset = 0;
                        this.bannerPhase = 4;
                        frameCount = 0;
                     }
                     break;
                  case 4:
                     this.bannerAlpha -= 10;
                     if(this.bannerAlpha <= 0) {
                        this.bannerAlpha = 0;
                        this.bannerPhase = 5;
                        this.bannerPhase = 0;
                        this.bannerAlpha = 0;
                        this.introFlag = 0;
                        this.player.setKeyState((byte)0);
                        this.player.shooting = 0;
                        this.bannerOffset = 0;
                        this.setState((byte)3);
                     }
                  }

                  if(this.controller != null) {
                     this.controller.update();
                  }

                  if(this.player != null) {
                     this.player.update();
                  }
                  break;
               case '\f':
                  if(this.barWidth < 10) {
                     ++this.barWidth;
                     this.controller.level = this.barWidth;
                  }

                  if(this.calcStage == 0) {
                     if(this.splitX < this.splitSteps.length - 1) {
                        ++this.splitX;
                     } else {
                        this.calcStage = 1;
                     }
                  } else if(this.calcStage == 1) {
                     if(playerPositions[this.playerHeroIndex] > 0) {
                        if(playerPositions[this.playerHeroIndex] > 20) {
                           playerPositions[this.playerHeroIndex] -= 10;
                        } else {
                           --playerPositions[this.playerHeroIndex];
                        }
                     } else if(this.playerHeroIndex < playerPositions.length - 1) {
                        score += this.scorePositions[this.playerHeroIndex];
                        ++this.playerHeroIndex;
                     } else {
                        this.calcStage = 2;
                        frameCount = 0;
                     }
                  } else if(this.calcStage == 2) {
                     if(frameCount > 50) {
                        this.calcStage = 3;
                     }
                  } else if(this.calcStage == 3) {
                     if(this.splitX > 0) {
                        --this.splitX;
                     } else {
                        this.loadStage(6);
                        if(difficulty == 0) {
                           this.renderer.flush();
                        }

                        this.scorePositions = null;
                        this.playerHeroIndex = 0;
                        this.splitX = 0;
                        this.resultGfx = null;
                        ++this.stage;
                        this.setState((byte)5);
                     }
                  }

                  if(this.controller != null) {
                     this.controller.update();
                  }

                  if(this.player != null) {
                     this.player.update();
                  }
                  break;
               case '\r':
                  if(this.controller != null) {
                     this.controller.update();
                  }

                  if(this.slideDirection == 0) {
                     if(this.splitX < this.slideSteps.length - 1) {
                        ++this.splitX;
                     }
                  } else if(this.splitX > 0) {
                     --this.splitX;
                  } else {
                     this.stage = 1;
                     this.setNextState((byte)1, (byte)3, (byte)5);
                     this.releaseResources(6);
                     this.releaseEnemies();
                  }
               }
            }

            this.repaint();
            this.serviceRepaints();
            // keep a steady frame rate
            if((delay = System.currentTimeMillis() - time) < (long)frameDelay) {
               Thread.sleep((long)frameDelay - delay);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void setNextState(byte targetState, byte loadState, byte releaseState) {
      this.savedState = targetState;
      this.nextState = loadState;
      this.nextSubState = releaseState;
      this.transitionProgress = 0;
      this.setState((byte)2);
   }
}
