/**
 * Display settings that each take one integer value.
 */
public interface DisplayOptions
{
    public abstract void setBrightness(int i);

    public abstract void setVolume(int i);

    public abstract void setZoom(int i);
}
