/**
 * Answers of an option list (ListScreen): each gets the index of the selected option.
 */
public interface DisplayOptions
{
    public abstract void onOptionChosen(int index);

    public abstract void onOptionLeftKey(int index);

    public abstract void onOptionCancel(int index);
}
