package velnerel.game.ms4.Google;

import java.util.Stack;

import velnerel.lib.CtrlCanvas2GL;
import velnerel.lib.Graphics;

/**
 * A state machine drawn on dlg: nState is the current state, nScene the step inside it, and
 * callState / returnState keep the states that were left on a stack.
 */
public class MainBase {
	public int nState = 0;
	/** The state of the last dispatch; when it differs from nState, the next dispatch restarts at scene 0. */
	int nLastState = Integer.MIN_VALUE;
	int nScene = 0;
	CtrlCanvas2GL dlg;
	Stack<Integer> stkState = new Stack<Integer>();

	/** Enters state, keeping the current one to return to. */
	void callState(int state) {
		stkState.push(nState);
		nState = state;
	}

	/** Enters state with no way back. */
	void resetState(int state) {
		stkState.clear();
		nState = state;
	}

	/** Goes back to the state that called the current one; false (and no change) when there is none. */
	boolean returnState() {
		if (stkState.isEmpty())
			return false;
		nState = stkState.pop();
		return true;
	}

	/** Starts a changed state at scene 0. */
	void dispatch(Graphics g) {
		if (nState != nLastState) {
			nScene = 0;
			nLastState = nState;
		}
	}

	void OnInput(int k) {
		dlg.onInput(k);
	}
}
