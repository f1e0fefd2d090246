/*
 * Package-visible player fields and an LCDUI Image, all at defaults; the constructor ignores its
 * GameCanvas argument.
 */
import javax.microedition.lcdui.Image;

public final class Hero {
    
    public Hero(GameCanvas parent) { }
      
    boolean alive;
    
    int score;
    int timer;
    int bonus;
    
    short level;
    
    boolean paused;
    
    int lives;
    
    byte mode;
   
    
    Image sprite;
    byte phase;
    
    
    /**
     * Twenty entries, all false on creation; indexes 0 to 19.
     */
    boolean[] flags = new boolean[20];
    
} ;
