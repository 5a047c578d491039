/*
 * Keeps the ordered list of pending cross-selling actions, stores it as JSON in a file, and runs
 * the actions one at a time. The constructor reloads the saved list, and start() then runs or
 * schedules the first entry. A server response can remove an action by identifier and add a new
 * one, which is saved and then run or scheduled at once. When an action reports it has finished,
 * the manager either drops it or schedules a repeat, saves the list, tells its delegate, and moves
 * on to the head of the list. The file is rewritten after every removal, addition or finish.
 */
package com.garlano.agcrossselling2.action;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Gson;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;
import com.garlano.agcrossselling2.utils.FileUtils;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class AGCrossSelling2ActionManagerImp implements AGCrossSelling2ActionDelegate, AGCrossSelling2ActionManager {

    /**
     * Order matters: only the element at index 0 is ever picked by executeNextPendingAction, so
     * entries run in the order they were loaded or arrived.
     */
    private List<AGCrossSelling2Action> unfinishedActions = new ArrayList<AGCrossSelling2Action>();
    /**
     * Held weakly, so the manager does not keep the delegate alive; setDelegate must be called
     * before any action reports completion, since both finish callbacks and getDelegate
     * dereference it unconditionally.
     */
    private transient WeakReference<AGCrossSelling2ActionManagerDelegate> delegate;

    public AGCrossSelling2ActionManagerImp() {
        // Restores the previously saved actions but runs none of them; execution starts only when
        // start() is called.
        loadUnfinishedActions();
    }


    private boolean actionDoesntExistAlready(AGCrossSelling2Action action) {
        // Uses List.contains, so whether two actions count as duplicates depends on how
        // AGCrossSelling2Action defines equals.
        return !unfinishedActions.contains(action);
    }

    private AGCrossSelling2Action createActionFromSettings(AbstractMap<String, Object> actionSettings) {
        return AGCrossSelling2ActionFactory.ActionFromSettingsAndWithDelegate(actionSettings, this);
    }

    private void executeActionAfterDelay(AGCrossSelling2Action action, Long delay) {
        action.executeAfterDelay(delay);
    }

    private void executeActionAfterRepeatDelay(AGCrossSelling2Action action) {
        Long repeatDelay = action.getTriggerRepeatDelay();
        // A repeat delay of zero or less schedules nothing, but the action is not removed, so it
        // stays in the list.
        if (repeatDelay > 0) {
            executeActionAfterDelay(action, repeatDelay);
        }
    }

    private void executeActionNow(AGCrossSelling2Action action) {
        action.execute();
    }

    private void executeNextPendingAction() {
        // An empty list does nothing; only the head is considered, so if it is already running or
        // scheduled, no other action starts.
        if (unfinishedActions.size() > 0) {
            AGCrossSelling2Action firstPendingAction = unfinishedActions.get(0);
            executeOrScheduleAction(firstPendingAction);
        }
    }

    private void executeOrScheduleAction(AGCrossSelling2Action action) {
        // Skipping actions that are already running or waiting keeps repeated calls, such as
        // start() followed by a finish callback, from triggering the same action twice.
        if (!isActionCurrentlyBeingExecutedOrScheduled(action)) {
            // Begin triggers run immediately; Delay and DelayAndRepeat triggers are scheduled
            // unless their delay is -1; any other case leaves the action pending and untouched.
            if (shouldActionBeExecutedNow(action)) {
                executeActionNow(action);
            } else if (shouldActionBeExecutedAtALaterTime(action)) {
                executeActionAfterDelay(action, action.getTriggerDelay());
            }
        }
    }

    private boolean isActionCurrentlyBeingExecutedOrScheduled(AGCrossSelling2Action action) {
        return action.isExecuting() || action.isScheduled();
    }

    private void loadUnfinishedActions() {
        String savedActionsString = FileUtils.loadStringFromFileWithName(AGCrossSelling2Utils.AGCS2_ACTIONS_FILENAME);
        if (savedActionsString != null) {
            // The file holds the JSON array of state maps written by savePendingActions; entries
            // the factory cannot turn into an action come back as null and are dropped.
            List<AbstractMap> actionsSerializableState = AGCrossSelling2Gson.getSingleton().fromJson(savedActionsString, List.class);
            if (actionsSerializableState != null) {
                for (AbstractMap<String, Object> actionState : actionsSerializableState) {
                    AGCrossSelling2Action action = createActionFromSettings(actionState);
                    if (action != null) {
                        unfinishedActions.add(action);
                    }
                }
            }
        }
    }

    private void processActionsRemovalFromResponse(AbstractMap<String, Object> responseActionSettings) {
        // Only the first action whose identifier matches is invalidated and removed, for example
        // id 7 in [A(5), B(7)] removes index 1; the index is removed after the loop so the list is
        // not modified while it is being iterated.
        if (responseActionSettings.containsKey(AGCrossSelling2Keys.ATTR_IAM_REMOVE)) {
            Long idToRemove = GSONUtils.getLongFromMap(responseActionSettings, AGCrossSelling2Keys.ATTR_IAM_REMOVE);
            boolean found = false;
            int found_i = 0;
            int cur_i = 0;
            for (AGCrossSelling2Action action : unfinishedActions) {
                if (action.getIdentifier().equals(idToRemove)) {
                    action.invalidate();
                    found = true;
                    found_i = cur_i;
                    break;
                }
                cur_i++;
            }

            if (found) {
                unfinishedActions.remove(found_i);
                savePendingActions();
            }
        }

    }

    /**
     * Rebuilds the whole file from each action's state map, in list order, so the file always
     * mirrors the current list.
     */
    private void savePendingActions() {
        List<AbstractMap<String, Object>> actionsSerializableStates = new ArrayList<AbstractMap<String, Object>>();
        for (AGCrossSelling2Action action : unfinishedActions) {
            actionsSerializableStates.add(action.getSerializableState());
        }
        String stateJson = AGCrossSelling2Gson.getSingleton().toJson(actionsSerializableStates);
        FileUtils.saveStringToFileWithName(stateJson, AGCrossSelling2Utils.AGCS2_ACTIONS_FILENAME);
    }

    private boolean shouldActionBeExecutedAtALaterTime(AGCrossSelling2Action action) {
        return ((action.getTriggerType() == AGCrossSelling2ActionTriggerType.AGCrossSelling2TriggerTypeDelay)
                || (action.getTriggerType() == AGCrossSelling2ActionTriggerType.AGCrossSelling2TriggerTypeDelayAndRepeat))
                && action.getTriggerDelay().longValue() != -1L;
    }

    private boolean shouldActionBeExecutedNow(AGCrossSelling2Action action) {
        return action.getTriggerType() == AGCrossSelling2ActionTriggerType.AGCrossSelling2TriggerTypeBegin;
    }

    private boolean shouldActionBeRepeated(AGCrossSelling2Action action) {
        return action.getTriggerType() == AGCrossSelling2ActionTriggerType.AGCrossSelling2TriggerTypeDelayAndRepeat;
    }

    private boolean shouldExecuteActionsImmediatelyAfterServerResponse() {
        // Always true, so every new action from a server response is run or scheduled as soon as
        // it is added.
        return true;
    }

    private boolean shouldRemoveActionAfterFinished(AGCrossSelling2Action action) {
        // Any non-repeating action is removed; a DelayAndRepeat action with repeatN 2 is kept
        // while timesExecuted is 0, 1 or 2 and removed once it reaches 3.
        boolean shouldRemove = (!(action.getTriggerType() == AGCrossSelling2ActionTriggerType.AGCrossSelling2TriggerTypeDelayAndRepeat));
        shouldRemove = shouldRemove || action.getTimesExecuted() > action.getTriggerRepeatN();
        return shouldRemove;
    }

    /**
     * Remind-later path: the action stays in the list and the queue does not advance, but the list
     * is saved so the action's updated state persists; type and trigger type are sent as enum
     * ordinals.
     */
    public void actionfinishedAndDelayedWithButtonIdentifier(AGCrossSelling2Action action, String buttonIdentifier) {
        savePendingActions();
        this.delegate.get().actionDidFinishWithTypeandIdentifierwithButton((long) action.getType().ordinal(), action.getIdentifier(), buttonIdentifier, (long) action.getTriggerType().ordinal());
    }

    public void actionfinishedWithButtonIdentifier(AGCrossSelling2Action action, String buttonIdentifier) {
        // Removal or rescheduling happens before saving, so the file reflects the action's new
        // fate before the delegate is told.
        if (shouldRemoveActionAfterFinished(action)) {
            unfinishedActions.remove(action);
        } else {
            if (shouldActionBeRepeated(action)) {
                executeActionAfterRepeatDelay(action);
            }
        }

        savePendingActions();

        this.delegate.get().actionDidFinishWithTypeandIdentifierwithButton((long) action.getType().ordinal(), action.getIdentifier(), buttonIdentifier, (long) action.getTriggerType().ordinal());
        // Moves on to whatever is now the head of the list.
        executeNextPendingAction();
    }

    public AGCrossSelling2ActionManagerDelegate getDelegate() {
        return this.delegate.get();
    }

    public List<AGCrossSelling2Action> getUnfinishedActions() {
        // Returns the live list, not a copy, so callers' changes affect the manager's state.
        return unfinishedActions;
    }

    public void parseActionsFromServerResponse(AbstractMap<String, Object> response) {

        // Removal is processed before the new action is added, so one response can replace an
        // action.
        processActionsRemovalFromResponse(response);
        if (response.containsKey(AGCrossSelling2Keys.ATTR_IAM)) {
            AbstractMap<String, Object> actionSettings = (AbstractMap<String, Object>) response.get(AGCrossSelling2Keys.ATTR_IAM);
            AGCrossSelling2Action action = createActionFromSettings(actionSettings);
            if (action != null) {
                if (actionDoesntExistAlready(action)) {
                    unfinishedActions.add(action);
                    savePendingActions();
                    if (shouldExecuteActionsImmediatelyAfterServerResponse()) {
                        executeOrScheduleAction(action);
                    }
                }
            }
        }
    }

    public void reset() {
        // Only the saved file is deleted; the in-memory list is left as it is.
        FileUtils.deleteFileWithName(AGCrossSelling2Utils.AGCS2_ACTIONS_FILENAME);
    }

    public void setDelegate(AGCrossSelling2ActionManagerDelegate delegate) {
        this.delegate = new WeakReference<AGCrossSelling2ActionManagerDelegate>(delegate);
    }

    public void start() {
        executeNextPendingAction();
    }
}
