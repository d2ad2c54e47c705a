import javax.microedition.lcdui.Image;

/**
 * One loaded picture. Every picture in the game is a single frame; frames[0] is drawn by regions.
 */
public class ImageSet
{
    public Image[] frames;
}
