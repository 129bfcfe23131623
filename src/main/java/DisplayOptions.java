/**
 * Answers of an option list (ListScreen): each gets the index of the selected option.
 */
public interface DisplayOptions
{
    public abstract void setBrightness(int i);

    public abstract void setVolume(int i);

    public abstract void setZoom(int i);
}
