/*
 * Holds the common state of one configured action, read once from a settings map, and tracks its
 * run cycle. execute marks it running and clears the scheduled flag. Subclasses extend execute to
 * do the work, then call finishedExecuting, which also counts the run, or
 * finishedExecutingByDelaying, which does not. executeAfterDelay flags the action as scheduled and
 * posts execute to the shared queue, where invalidate can still stop it. Equality and hashing rest
 * on identifier and type only.
 */
package com.garlano.agcrossselling2.action;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.util.AbstractMap;
import java.util.HashMap;

public class AGCrossSelling2Action {

    protected Long identifier;
	/**
	 * Left null by this constructor; each subclass constructor sets it, and equals and hashCode
	 * depend on it.
	 */
	protected AGCrossSelling2ActionType type;
    protected Long triggerDelay;
    protected Long triggerRepeatDelay;
    protected Long triggerRepeatN;
	protected String title;
	protected AbstractMap<String, Object> settings;
	protected AGCrossSelling2ActionTriggerType trigger;
    /**
     * Transient, so Java or Gson serialization leaves it out; subclasses assign it.
     */
    protected transient AGCrossSelling2ActionDelegate delegate;
    /**
     * Counts completed runs only; finishedExecutingByDelaying leaves it unchanged.
     */
    protected Long timesExecuted;
    protected boolean executing;
    protected boolean scheduled;
    /**
     * Cleared by invalidate; a delayed run checks it when it fires, not when it is posted.
     */
    private boolean isValid = true;

    public AGCrossSelling2Action(AbstractMap<String, Object> settings) {
		super();
		this.settings = settings;
        identifier = GSONUtils.getLongFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_ID);
		title = (String) settings.get(AGCrossSelling2Keys.ATTR_IAM_TITLE);
        trigger = GSONUtils.getEnumFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_TRIGGER_TYPE, AGCrossSelling2ActionTriggerType.class);
        triggerDelay = GSONUtils.getLongFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_TRIGGER_DELAY);
        triggerRepeatDelay = GSONUtils.getLongFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_TRIGGER_REPEAT_DELAY);
        triggerRepeatN = GSONUtils.getLongFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_TRIGGER_REPEAT_N);
        // Starts at zero. The count is not read from settings, and getSerializableState does not
        // write it back.
        timesExecuted = Long.valueOf(0);
    }

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AGCrossSelling2Action other = (AGCrossSelling2Action) obj;
        // Two actions with null identifiers are equal when their types match.
        if (identifier == null) {
            if (other.identifier != null)
                return false;
        } else if (!identifier.equals(other.identifier))
            return false;

        return type == other.type;

    }

    public void execute() {
        executing = true;
        scheduled = false;

    }

    /**
     * The delay is multiplied by 1000 before posting, so 3 is passed on as 3000. The scheduled
     * flag is set at once and cleared when execute runs.
     */
    public void executeAfterDelay(Long delay) {
        scheduled = true;
        AGCrossSelling2.postSafeRunnableAfterDelayInAGCS2Queue(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable fires, so calling invalidate during the wait cancels
                // the run.
                if (isValid) {
                    execute();
                }
            }
        }, delay * 1000);
    }

    protected void finishedExecuting() {
        executing = false;
        timesExecuted++;
    }

    protected void finishedExecutingByDelaying() {
        executing = false;
    }

    public Long getIdentifier() {
        return identifier;
    }

    public AbstractMap<String, Object> getSerializableState() {
        // Returns a new map with the same entries, so callers can add or remove keys without
        // changing this action's settings; the values themselves are shared.
        return new HashMap<String, Object>(settings);
    }

    public AbstractMap<String, Object> getSettings() {
		return settings;
	}

    public Long getTimesExecuted() {
        return timesExecuted;
    }

    public String getTitle() {
		return title;
	}

    public Long getTriggerDelay() {
        return triggerDelay;
    }

    public Long getTriggerRepeatDelay() {
        return triggerRepeatDelay;
    }

    public Long getTriggerRepeatN() {
        return triggerRepeatN;
    }

    public AGCrossSelling2ActionTriggerType getTriggerType() {
        return trigger;
    }

	public AGCrossSelling2ActionType getType() {
		return type;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
        // Mixes the same two fields that equals compares, so equal actions hash alike.
        result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());

		return result;
	}

    public void invalidate() {
        isValid = false;
    }

    public boolean isExecuting() {
        return executing;
    }

    public boolean isScheduled() {
        return scheduled;
    }

}
