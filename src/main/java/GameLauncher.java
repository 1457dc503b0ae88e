/**
 * Creates the GameCanvas2 and links it and GameCanvas2.gameMidlet to this midlet; any exception is
 * dropped.
 */
public class GameLauncher
  extends GameMidlet
{
  public final void createCanvas()
  {
    try
    {
      GameCanvas2.gameMidlet = this;
      canvas = new GameCanvas2();
      canvas.midlet = this;
      return;
    }
    catch (Exception ignored) {}
  }
}
