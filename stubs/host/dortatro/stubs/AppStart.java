/*
 * The start: runs the app under Robolectric the way a phone starts it from the launcher, with the web and VAN
 * stand-ins up. It prints what each screen shows and saves PNG screenshots under target/screens/.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package dortatro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import dortatro.android.creditcardpayment.AppRegisterUser;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		WebServer.start();
		VanServer.start();
		Activity start = Robolectric.buildActivity(AppRegisterUser.class).setup().get();
		show("AppRegisterUser", start.getWindow().getDecorView());
		AlertDialog dialog = awaitAnswerDialog();
		show("AppRegisterUser-dialog", dialog.getWindow().getDecorView());
		View test = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (test != null && "테스트".contentEquals(((TextView) test).getText())) {
			System.out.println("> 테스트");
			test.performClick();
			Intent next = await(() -> shadowOf(start).getNextStartedActivity());
			Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			show(main.getClass().getSimpleName(), main.getWindow().getDecorView());
		}
	}

	/** The dialog showing once the licence check has answered (not the progress dialog shown while it runs). */
	public static AlertDialog awaitAnswerDialog() throws InterruptedException {
		return (AlertDialog) await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
	}

	/** Runs the main looper until the supplier gives a value (background tasks finish on their own threads). */
	public static <T> T await(Supplier<T> what) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			T value = what.get();
			if (value != null) return value;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Prints the texts a screen shows and saves its picture as target/screens/NAME.png. */
	public static void show(String name, View root) throws Exception {
		System.out.println("== " + name);
		printTexts(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) System.out.println("  " + text.getText());
			else if (text.getHint() != null) System.out.println("  [" + text.getHint() + "]");
		} else if (view.getContentDescription() != null) {
			System.out.println("  (" + view.getContentDescription() + ")");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
	}
}
