/*
 * Keeps a navigation stack of view controllers and shows its top inside one RelativeLayout holder.
 * It supports push, replace, modal, close-modal, pop-to-root and pop-to-name, plus back-button
 * handling. viewStack holds the controllers. namePositionOfView maps an avi to a stack index.
 * modalStack records where modals were opened so later calls can unwind down to them. Every
 * operation keeps these three in step and drops removed views' avi from
 * GlobalSettings.activeViews. doAnimations picks paired outgoing and incoming animations from
 * lastAnimation and swaps views in holder when the outgoing one ends. viewStack must already hold
 * a root and holder must be assigned before push, replace or modal run, since they dereference
 * both without null checks.
 */
package com.minevel.Main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minevel.Animation.FlipAnimation;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.PushNotifications.APCPushNotifications;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseActivity extends FragmentActivity {

	public boolean catalystMode = false;
	/**
	 * Set by onStop and cleared in onResume, so the session and reminder work there runs only when
	 * returning from a stop, not on every resume.
	 */
	private boolean isStopped = false;
	/**
	 * viewStack indices at which each open modal sits, innermost last; created lazily by modal or
	 * replace.
	 */
	private ArrayList<Integer> modalStack = null;
	/**
	 * Controllers in navigation order: index 0 is the root and the last entry is the one on
	 * screen.
	 */
	public ArrayList<GenericViewController> viewStack;
	/**
	 * Maps an avi to its index in viewStack; created lazily by the first push, replace or modal
	 * and seeded with the root at 0.
	 */
	private HashMap<String, Integer> namePositionOfView = null;
	/**
	 * Container whose children are the displayed views; during a transition it briefly holds both
	 * the outgoing and incoming view.
	 */
	RelativeLayout holder = null;
	
	public BaseActivity() {
		super();
	}

	/**
	 * Replace the views shown in the holder with the given view.
	 * @param newView
	 */
	public void replaceOldViewWithView(final GenericViewController newView) {
		// Removing every child first means any view still animating in holder disappears at once.
		holder.removeAllViews();
		holder.addView(newView);
	}

	/**
	 * Return the parent view
	 */
	public GenericViewController findParent() {
		// Second-from-top entry, or null with fewer than two views; for a stack of size 3 it
		// returns index 1.
		if ((viewStack != null) && ((viewStack.size() - 2) >=0))
			return viewStack.get(viewStack.size() - 2);
		else
			return null; 
	}

	/**
	 * Add a view to the viewStack and namePositionOfView hashmap
	 * to keep track of the views.
	 * @param newView
	 */
	public void push(final GenericViewController newView) {
		GenericViewController oldView = null;
		// The root never passes through push, so it is registered at index 0 here on first use.
		if (namePositionOfView == null) {
			namePositionOfView = new HashMap<String, Integer>();
			namePositionOfView.put(viewStack.get(0).avi, 0);
		}
		// The old top is paused before the new view is added, so after the add findParent returns
		// it as the animation's start view.
		oldView = viewStack.get(viewStack.size() - 1);
		oldView.onPause(false);
		viewStack.add(newView);
		// If the stack had 2 entries, the new view lands at index 2 and is mapped to 2.
		namePositionOfView.put(newView.avi, viewStack.size() - 1);
		doAnimations(findParent(), newView, true);
	}

	public void clearStack() {
		GlobalSettings.activeViews.clear();
		if (viewStack != null)
			viewStack.clear();
		if (modalStack != null)
			modalStack.clear();
	}

	/**
	 * Remove the views from the one identified by delegateAvi (or the top view
	 * if it is not on the stack) and put the new view in their place.
	 * @param newView
	 * @param delegateAvi
	 */
	public void replace(final GenericViewController newView, String delegateAvi) {
		// Same lazy seeding of the root as in push.
		if (namePositionOfView == null) {
			namePositionOfView = new HashMap<String, Integer>();
			namePositionOfView.put(viewStack.get(0).avi, 0);
		}
		GenericViewController oldView = null;
		String oldViewAvi = null;
		// Removes from the top down to delegateAvi's position inclusive; with size 5 and
		// delegateAvi at 2 it removes 4, 3 and 2, and the new view then lands at index 2. Each
		// removed modal pops one modalStack entry.
		if (namePositionOfView.containsKey(delegateAvi)) {
			int startPosition = namePositionOfView.get(delegateAvi);
			for (int i = (viewStack.size() - 1); i >= startPosition; i--) {
				oldView = viewStack.remove(i);
				if (oldView.isModal)
					modalStack.remove(modalStack.size() - 1);
				oldViewAvi = oldView.avi;
				GlobalSettings.activeViews.remove(oldViewAvi);
				namePositionOfView.remove(oldViewAvi);
			}
		} else {
			// Without a known delegateAvi only the top view is removed.
			oldView = viewStack.remove(viewStack.size() - 1);
			if (oldView.isModal)
				modalStack.remove(modalStack.size() - 1);
			oldViewAvi = oldView.avi;
			GlobalSettings.activeViews.remove(oldViewAvi);
			namePositionOfView.remove(oldViewAvi);
		}
		viewStack.add(newView);
		// The new view is stored under delegateAvi, not its own avi, so a later replace with the
		// same key finds this slot.
		namePositionOfView.put(delegateAvi, viewStack.size() - 1);
		if (newView.isModal) {
			if (modalStack == null)
				modalStack = new ArrayList<Integer>();
			modalStack.add(viewStack.size() - 1);
		}
		// oldView is the last one removed, the lowest of the replaced views, and it plays the
		// outgoing animation.
		doAnimations(oldView, newView, true);
	}

	/**
	 * Add a new modal on top of the stack and remember its position, so it can
	 * be closed later. The previous view slides out to the top.
	 * @param newView
	 * @param newFragmentAvi
	 */
	public void modal(final GenericViewController newView, String newFragmentAvi) {
		if (namePositionOfView == null) {
			namePositionOfView = new HashMap<String, Integer>();
			namePositionOfView.put(viewStack.get(0).avi, 0);
		}
		if (modalStack == null)
			modalStack = new ArrayList<Integer>();
		viewStack.add(newView);
		namePositionOfView.put(newFragmentAvi, viewStack.size() - 1);
		// Records the modal's index so closeModal and the pop methods know where to stop
		// unwinding.
		modalStack.add(viewStack.size() - 1);
		Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
		a.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				// findParent is evaluated again when the animation ends, so it pauses whatever is
				// second from top at that moment.
				findParent().onPause(true);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		});
		findParent().startAnimation(a);
		newView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom));
		// Holder now contains only the modal.
		replaceOldViewWithView(newView);
	}

	/** 
	 * Close the modal and restore the view below it. The views on top of the
	 * modal are removed from the stack as well.
	 */
	public void closeModal() {
		// Index of the innermost modal. With the modal at 3 and size 6, views 5 and 4 are paused
		// and dropped, then view 3 animates out and view 2 is shown and resumed.
		final int limit = modalStack.get(modalStack.size() - 1);
		for (int i = (viewStack.size() - 1); i >= limit; i--) {
			final GenericViewController currentView = viewStack.remove(i);
			// Each removed view's ad manager is stopped.
			if (currentView.adManager != null)
				currentView.adManager.stop();
			GlobalSettings.activeViews.remove(currentView.avi);
			namePositionOfView.remove(currentView.avi);
			if (i == limit) {
				final GenericViewController newView = viewStack.get(i - 1);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
				animation.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) {
						// The modal is stopped only after its slide-out finishes.
						currentView.onStop();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				currentView.startAnimation(animation);
				newView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
				replaceOldViewWithView(newView);
				newView.onResume();
			} else
				currentView.onPause(false);
		}
		// Drops the innermost modal entry once its views have been unwound.
		modalStack.remove(modalStack.size() - 1);
	}

	/**
	 * pop to root method. Remove the views above the last modal, or, without
	 * a modal, all views apart from the one stored at position 0 of viewStack.
	 */
	public void poptr() {
		// With an open modal, only views above it are removed and the modal itself stays. With
		// limit 2 and size 5 it removes 4 and 3; at i = 3 that view slides out and view 2 is shown
		// and resumed.
		if ((modalStack != null) && (modalStack.size() > 0)) {
			final int limit = modalStack.get(modalStack.size() - 1);
			for (int i = (viewStack.size() - 1); i > limit; i--) {
				GlobalSettings.activeViews.remove(viewStack.get(i).avi);
				namePositionOfView.remove(viewStack.get(i).avi);
				if (i == (limit + 1)) {
					// The slide-out starts before the view is removed from the stack and before
					// holder is switched to the view beneath.
					viewStack.get(i).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom));
					replaceOldViewWithView(viewStack.get(i - 1));
					viewStack.get(i - 1).onResume();
				}
				viewStack.remove(i);
			}
			modalStack.remove(modalStack.size() - 1);
		} else if ((viewStack != null) && (viewStack.size() > 1)) {
			for (int i = (viewStack.size() - 1); i > 0; i--) {
				GlobalSettings.activeViews.remove(viewStack.get(i).avi);
				namePositionOfView.remove(viewStack.get(i).avi);
				if (i == 1) {
					viewStack.get(i).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom));
					replaceOldViewWithView(viewStack.get(i - 1));
					viewStack.get(i - 1).onResume();
				}
				viewStack.remove(i);
			}
		}
	}

	/**
	 * pop to avi name. Get the position of the view, that is identified with
	 * avi and pop up to the view that is identified with avi and call onResume
	 * on it.
	 * @param toAvi
	 */
	public void popt_(String toAvi) {
		// With an open modal, views are removed from the top toward the modal. If a view whose avi
		// equals toAvi is reached, the method returns and keeps the modal entry. If none is found,
		// it behaves like poptr.
		if ((modalStack != null) && (modalStack.size() > 0)) {
			final int limit = modalStack.get(modalStack.size() - 1);
			for (int i = (viewStack.size() - 1); i > limit; i--) {
				if (viewStack.get(i).avi.equals(toAvi))
					return;
				else {
					GlobalSettings.activeViews.remove(viewStack.get(i).avi);
					namePositionOfView.remove(viewStack.get(i).avi);
					if (i == (limit + 1)) {
						viewStack.get(i).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom));
						replaceOldViewWithView(viewStack.get(i - 1));
						viewStack.get(i - 1).onResume();
					}
					viewStack.remove(i);
				}
			}
			modalStack.remove(modalStack.size() - 1);
		} else if ((viewStack != null) && (viewStack.size() > 1)) {
			// Without modals, the lowest view matching toAvi is located. With stack [A, B, C, D]
			// and toAvi B, D and C are removed and B is shown and resumed. If there is no match,
			// nothing changes.
			int positionOfToAvi = -1;
			for (int i = 0; (i < viewStack.size()) ; i++) {
				if (viewStack.get(i).avi.equals(toAvi)) {
					positionOfToAvi = i;
					break;
				}
			}
			if (positionOfToAvi != -1)
				for (int i = (viewStack.size() - 1); i > positionOfToAvi; i--) {
					GlobalSettings.activeViews.remove(viewStack.get(i).avi);
					namePositionOfView.remove(viewStack.get(i).avi);
					if (i == (positionOfToAvi + 1)) {
						viewStack.get(i).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom));
						replaceOldViewWithView(viewStack.get(i - 1));
						viewStack.get(i - 1).onResume();
					}
					viewStack.remove(i);
				}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Publishes this activity's fragment manager globally on every resume.
		GlobalSettings.fragmentManager = getSupportFragmentManager();
		// The top controller is resumed along with the activity.
		if (viewStack.size() > 0) {
			GenericViewController currentView = viewStack.get(viewStack.size() - 1);
			if (currentView != null)
				currentView.onResume();
		}
		if (this.isStopped) {
			// Only after a stop: the session is told to resume, and the local reminder is removed
			// and re-added with values read from shareParams under the keys lrn and lrd.
			if (GlobalSettings.currentSession != null)
				GlobalSettings.currentSession.doOnResume();
			UtilitiesClass.removeLocalReminder(this);
			UtilitiesClass.addLocalReminder(this, GenericViewController.getVarArrayString(GlobalSettings.shareParams, GlobalSettings.shareParams, "lrn", null), GenericViewController.getVarArrayString(GlobalSettings.shareParams, GlobalSettings.shareParams, "lrd", null));
			this.isStopped = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The top controller is paused with its own isModal flag.
		if ((viewStack != null) && (viewStack.size() > 0)) {
			GenericViewController currentView = viewStack.get(viewStack.size() - 1);
			if (currentView != null)
				currentView.onPause(currentView.isModal);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Marks the stop so the next onResume redoes session and reminder work; the session's exit
		// action runs here too.
		this.isStopped = true;
		if (GlobalSettings.currentSession != null)
			GlobalSettings.currentSession.doxActionOnExit();
	}

	@Override
	public void finish() {
		super.finish();
		// After the activity finishes, the top controller is stopped.
		if ((viewStack != null) && (viewStack.size() > 0)) {
			GenericViewController currentView = viewStack.get(viewStack.size() - 1);
			if (currentView != null)
				currentView.onStop();
		}
	}

	@Override
	public void onBackPressed()	{
		// Every back press discards queued actions first.
		if (GlobalSettings.queuedActions != null)
			GlobalSettings.queuedActions.clear();
		// Navigates back only when more than one view is stacked and the top allows back;
		// otherwise an exit confirmation is shown.
		if ((viewStack != null) && (viewStack.size() > 1) && (viewStack.get(viewStack.size() - 1).allowBack)) {
			GlobalSettings.currentView = null;
			final GenericViewController view = viewStack.get(viewStack.size() - 1);
			GlobalSettings.activeViews.remove(view.avi);
			namePositionOfView.remove(view.avi);
			if (view.adManager != null)
				view.adManager.stop();
			if (view.isModal)
				if (modalStack.indexOf(viewStack.indexOf(view)) != -1) {
					modalStack.remove(modalStack.size() - 1);
					Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
					animation.setAnimationListener(new Animation.AnimationListener(){

						@Override
						public void onAnimationEnd(Animation animation) {
							view.onStop();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
					view.startAnimation(animation);
					findParent().startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
					replaceOldViewWithView(findParent());
					findParent().onResume();
				} else {
					GenericViewController backView = findParent();
					doAnimations(view, backView, false);
					backView.onResume();
				}
			else {
				GenericViewController backView = findParent();
				doAnimations(view, backView, false);
				backView.onResume();
			}
			// Removal comes last so every findParent call above sees the view beneath the top.
			viewStack.remove(view);
		} else {
			AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(this);
			alertDialog.setMessage(GenericViewController.localizedString("Exit the application?"));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, GenericViewController.localizedString("Yes"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Confirming exit finishes debugging, runs the session exit action, stops
					// analytics and stops push registration when apn or testMode is set, then
					// finishes the activity.
					DebugClass.finish();
					if (GlobalSettings.currentSession != null)
						GlobalSettings.currentSession.doxActionOnExit();
					UtilitiesClass.stopAnalytics(BaseActivity.this);
					GlobalSettings.currentView = null;
					if ((GlobalSettings.apn) || (GlobalSettings.testMode))
						APCPushNotifications.stopRegisterAPN(BaseActivity.this);
					finish();
					// With no media controller, or one neither loading nor playing, the music
					// service is stopped and the process killed. While loading or playing, test
					// mode still kills it; otherwise the process stays and the media notification
					// is refreshed with the current artist, song and state name.
					if ((GlobalSettings.mediaController == null) || ((GlobalSettings.mediaController.mState != MusicService.State.Loading) && (GlobalSettings.mediaController.mState != MusicService.State.Playing))) {
						if (GlobalSettings.musicServiceIntent != null)
							stopService(GlobalSettings.musicServiceIntent);
						android.os.Process.killProcess(android.os.Process.myPid());
					} else if ((GlobalSettings.mediaController.mState == MusicService.State.Loading) || (GlobalSettings.mediaController.mState == MusicService.State.Playing)) {
						if (GlobalSettings.testMode) {
							if (GlobalSettings.musicServiceIntent != null)
								stopService(GlobalSettings.musicServiceIntent);
							android.os.Process.killProcess(android.os.Process.myPid());
						} else
							GlobalSettings.mediaController.updateNotification(GlobalSettings.mediaController.artist, GlobalSettings.mediaController.song, GlobalSettings.mediaController.mState.name());
					}
				}
			});
			// Declining does nothing and leaves the dialog to close.
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, GenericViewController.localizedString("No"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			// Fonts are set after show because the dialog's message and button views are found
			// only once it has been shown.
			alertDialog.show();
			((TextView) alertDialog.findViewById(android.R.id.message)).setTypeface(UtilitiesClass.fontNamed("default"));
			((TextView) alertDialog.findViewById(android.R.id.button1)).setTypeface(UtilitiesClass.fontNamed("default"));
			((TextView) alertDialog.findViewById(android.R.id.button2)).setTypeface(UtilitiesClass.fontNamed("default"));
		}
	}

	/**
	 * This method decides what type of animation it has to use for animating between views, windows, modals...
	 * @param start
	 * @param end
	 * @param forward
	 */
	public void doAnimations(final GenericViewController start, final GenericViewController end, final boolean forward) {
		// Both animations stay null unless a case sets them; a null start means no animation.
		Animation startAnimation = null;
		Animation endAnimation = null;
		String animation = null;
		// Going forward uses the incoming view's lastAnimation, going back the outgoing view's. It
		// is parsed as an int, so it must be a numeric string. Paired codes such as 1 and 10
		// behave the same.
		if (forward)
			animation = end.lastAnimation;
		else
			animation = start.lastAnimation;
		switch (Integer.parseInt(animation)) {
			case 0: // slide
				if (forward) {
					startAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
					endAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
				} else {
					startAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
					endAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
				}
				break;
			case 1: // flip
			case 10:
				if (forward) {
					// Pivots come from the start view's size for both views. The start turns 0 to
					// 90 while the end then turns -90 to 0, each over 100 ms, so the end picks up
					// where the start went edge-on.
					startAnimation = new FlipAnimation(0, 90, start.getWidth() / 2, start.getHeight() / 2);
					endAnimation = new FlipAnimation(-90, 0, start.getWidth() / 2, start.getHeight() / 2);
				} else {
					startAnimation = new FlipAnimation(0, -90, start.getWidth() / 2, start.getHeight() / 2);
					endAnimation = new FlipAnimation(90, 0, start.getWidth() / 2, start.getHeight() / 2);
				}
				startAnimation.setDuration(100);
				startAnimation.setInterpolator(new AccelerateInterpolator());
				endAnimation.setDuration(100);
				endAnimation.setInterpolator(new AccelerateInterpolator());
				break;
			case 2: // flip in the opposite direction
			case 20:
				if (forward) {
					// The same as codes 1 and 10 with the rotation directions swapped.
					startAnimation = new FlipAnimation(0, -90, start.getWidth() / 2, start.getHeight() / 2);
					endAnimation = new FlipAnimation(90, 0, start.getWidth() / 2, start.getHeight() / 2);
				} else {
					startAnimation = new FlipAnimation(0, 90, start.getWidth() / 2, start.getHeight() / 2);
					endAnimation = new FlipAnimation(-90, 0, start.getWidth() / 2, start.getHeight() / 2);
				}
				startAnimation.setDuration(100);
				startAnimation.setInterpolator(new AccelerateInterpolator());
				endAnimation.setDuration(100);
				endAnimation.setInterpolator(new AccelerateInterpolator());
				break;
			case 5: // pop
			case 50:
				if (forward) {
					// Pop and fall, codes 5 and 6, fade the view being covered, while the view
					// that comes in or leaves pops or falls.
					startAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
					endAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_in);
				} else {
					startAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_out);
					endAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				}
				break;
			case 6: // fall
			case 60:
				if (forward) {
					startAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
					endAnimation = AnimationUtils.loadAnimation(this, R.anim.fall_in);
				} else {
					startAnimation = AnimationUtils.loadAnimation(this, R.anim.fall_out);
					endAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				}
				break;
			case 7: // fade
			case 70:
				if (forward) {
					// Fade uses fade_out then fade_in in both directions.
					startAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
					endAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				} else {
					startAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
					endAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				}
				break;
			case 8: // flip by 180 degrees
			case 80:
				// Only the start view is animated here; the end view simply appears when the
				// start's animation ends.
				if (forward)
					startAnimation = new FlipAnimation(0, -180, start.getWidth() / 2, start.getHeight() / 2);
				else
					startAnimation = new FlipAnimation(-180, 0, start.getWidth() / 2, start.getHeight() / 2);
				startAnimation.setDuration(200);
				startAnimation.setInterpolator(new AccelerateInterpolator());
				break;
			// Unknown codes leave both animations null, so holder is swapped directly below.
			default:
				break;
		}
		if (startAnimation != null) {
			final Animation incomingAnimation = endAnimation;
			// The end view waits invisible behind the start at index 0 while the start animates.
			end.setVisibility(View.INVISIBLE);
			holder.addView(end, 0);
			startAnimation.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation animation) {
					// Going back, the outgoing view is stopped once its animation is done.
					if (!forward)
						start.onStop();
					// With holder holding just the start view, the children go from [end, start]
					// to [start, end], so removing index 0 drops the start view.
					holder.bringChildToFront(end);
					holder.removeViewAt(0);
					end.setVisibility(View.VISIBLE);
					// The incoming animation runs only once the outgoing one has finished.
					if (incomingAnimation != null)
						end.startAnimation(incomingAnimation);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

			});
			start.startAnimation(startAnimation);
		} else {
			// Without an animation, the end view replaces holder's content at once.
			holder.removeAllViews();
			holder.addView(end);
		}
	}
	
}
