/*
 * An Android activity that builds its whole screen in code, imports a game data folder the user
 * picks, starts the native engine on a surface, and turns on-screen buttons and hardware keys into
 * engine input. A picked folder is copied on a single background thread, and the results reach the
 * UI only through posts to the main handler, which then updates sourceRoot, trainyard and the
 * labels. startEngine runs only once data exists, the activity is in the foreground and the
 * surface is ready. After that, nativeState reports decide whether a level is playing, and
 * acceptInput gates every input path on that. Pause, destroy, surface loss and leaving a level all
 * call releaseInput, so no key, look or fire stays pressed in the engine.
 */
package org.zalrefen.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EngineActivity extends Activity {
  /**
   * PICK_GAME tags the folder-picker request so onActivityResult can ignore other results. MOUSE1
   * is the engine key code that updateFire presses and releases for the fire button.
   */
  private static final int PICK_GAME = 41, MOUSE1 = 187;
  private static final int BACKGROUND = Color.rgb(13, 21, 28);
  private static final int TEXT = Color.rgb(232, 240, 245);
  private static final int MUTED = Color.rgb(184, 202, 214);
  private static final int ACCENT = Color.rgb(12, 91, 109);

  /**
   * A single thread runs imports one at a time. onDestroy stops it with shutdownNow, which
   * interrupts a copy that is still running.
   */
  private final ExecutorService importer = Executors.newSingleThreadExecutor();
  /**
   * Main-looper handler: the import thread reports through it, and it times the 120 ms click
   * pulses and the 32 ms look repeat.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<Button> gameButtons = new ArrayList<>(), weaponButtons = new ArrayList<>();
  /**
   * Movement keys held on screen, indexed 0 left, 1 forward, 2 back, 3 right, as the movement rows
   * in onCreate assign them.
   */
  private final boolean[] held = new boolean[4];
  private EngineSurfaceView surface; private Button choose, start, exit, fire;
  private TextView status, hint; private ProgressBar progress; private EngineCallbacks callbacks;
  /**
   * loading covers both the import and the synchronous native start. game becomes true only after
   * the engine has reported loading and then state 2. width and height stay 1 until surfaceSize
   * reports the real size. lastState starts at -1, so the first nativeState report is never
   * skipped.
   */
  private AlertDialog exitDialog; private EngineQa qa; private File sourceRoot; private boolean loading, foreground, game,
      nativeStarted, quitting, startupLoadingSeen, trainyard; private int width = 1, height = 1, lastState = -1;
  /**
   * Look rate sent on each tick while a look button is held, and zero when none is.
   */
  private float lookX, lookY;

  /**
   * Converts dp to pixels with rounding; at density 2.75, dp(48) gives 132 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private TextView text(String value, int size, int color) {
    TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
    view.setTextColor(color); view.setPadding(dp(8), dp(4), dp(8), dp(4)); return view;
  }
  private Button button(String value) {
    Button button = new Button(this); button.setText(value); button.setTextSize(14);
    button.setTextColor(TEXT); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48));
    button.setMinWidth(dp(48)); button.setMinimumWidth(dp(48));
    button.setBackgroundTintList(ColorStateList.valueOf(ACCENT)); return button;
  }
  private LinearLayout row() {
    LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(8), dp(4), dp(8), dp(4)); return row;
  }
  private void add(LinearLayout row, Button button) { add(row, button, 1f); }
  private void add(LinearLayout row, Button button, float weight) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
    // Each button gets zero width and a weight, so the row divides its width by weight. Only
    // buttons after the first get the 8 dp left gap.
    if (row.getChildCount() > 0) params.leftMargin = dp(8); row.addView(button, params);
  }
  private void message(String value) {
    // Skips identical text so the polite live region isn't announced again, and skips updates
    // after destruction, because posted import progress can arrive late.
    if (!isDestroyed() && !value.contentEquals(status.getText())) status.setText(value);
  }
  private String mapHint() {
    return trainyard
        ? "Trainyard: поездка и тест MP40. Удерживайте «Огонь»; кампания пока недоступна."
        : "empty — проверка движения. Для MP40 нужна подготовленная trainyard. Кампания пока недоступна.";
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved); callbacks = new EngineCallbacks(this);
    // Restores the previous import, so the start button works without picking the folder again.
    // trainyard then decides the labels, the hint and whether weapon input is allowed.
    sourceRoot = EngineDataImport.last(this);
    trainyard = EngineDataImport.trainyard(sourceRoot);
    getWindow().setStatusBarColor(BACKGROUND); getWindow().setNavigationBarColor(BACKGROUND);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BACKGROUND);
    // Pads the root by the system bars and the display cutout so the buttons stay reachable. API
    // 30 and later use typed Insets, older versions use the deprecated getters, and the insets are
    // returned unconsumed.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout());
        root.setPadding(safe.left, safe.top, safe.right, safe.bottom);
      } else {
        @SuppressWarnings("deprecation")
        WindowInsets legacy = insets;
        root.setPadding(legacy.getSystemWindowInsetLeft(), legacy.getSystemWindowInsetTop(),
            legacy.getSystemWindowInsetRight(), legacy.getSystemWindowInsetBottom());
      }
      return insets;
    });
    root.addView(text("Wolf2009 SP · нативный движок", 18, TEXT));
    LinearLayout controls = row();
    choose = button("Выбрать SP/base"); start = button(trainyard ? "Запустить trainyard" : "Запустить empty");
    exit = button("Выход"); choose.setOnClickListener(v -> pick()); start.setOnClickListener(v -> startEngine());
    exit.setOnClickListener(v -> back()); add(controls, choose); add(controls, start); add(controls, exit);
    root.addView(controls);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setIndeterminate(true); progress.setVisibility(View.INVISIBLE);
    root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4)));
    status = text(sourceRoot == null
        ? "Выберите папку SP/base своей PC-копии. Нужны assets.pk4 и maps/game/empty/empty.mpk."
        : trainyard ? "Trainyard подготовлена. Доступны поездка и тест MP40."
            : "Своя копия импортирована. Можно запустить empty.", 14, TEXT);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status);
    FrameLayout layer = new FrameLayout(this); surface = new EngineSurfaceView(this, this);
    layer.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The engine layer gets zero height and weight 1, so it fills whatever height the text and
    // button rows leave.
    root.addView(layer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    hint = text(mapHint(), 13, MUTED); root.addView(hint);
    LinearLayout move = row();
    movement(move, "←", "Идти влево", 0); movement(move, "Вперёд", "Идти вперёд", 1);
    movement(move, "Назад", "Идти назад", 2); movement(move, "→", "Идти вправо", 3);
    Button jump = button("Прыжок"); jump.setContentDescription("Прыгнуть"); gameButtons.add(jump);
    // Holding jump sends key 32 down, then up on release. The click listener sends a whole press
    // and release for non-touch activation.
    hold(jump, () -> EngineNative.key(true, 32, 0), () -> EngineNative.key(false, 32, 0));
    jump.setOnClickListener(v -> { if (acceptInput()) { EngineNative.key(true, 32, 0); EngineNative.key(false, 32, 0); } });
    add(move, jump); root.addView(move);
    LinearLayout view = row();
    look(view, "←", "Повернуть взгляд влево", -14, 0); look(view, "→", "Повернуть взгляд вправо", 14, 0);
    look(view, "↑", "Поднять взгляд", 0, -14); look(view, "↓", "Опустить взгляд", 0, 14);
    Button weapon = weaponButton("Выдать MP40", "Выдать MP40 для теста в подготовленной trainyard");
    weapon.setOnClickListener(v -> weaponKey(109)); add(view, weapon, 1.2f);
    fire = weaponButton("Огонь", "Огонь из MP40: удерживайте для стрельбы. Активация экранным диктором даёт короткую очередь.");
    // Fire remembers the pointer that went down, so a second finger lifting with another id
    // doesn't stop the burst. Returning true for every event keeps touches from producing clicks,
    // so the click listener below runs only for non-touch activation.
    fire.setOnTouchListener((control, event) -> {
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN) {
        if (!acceptWeaponInput()) return true;
        firePointer = event.getPointerId(event.getActionIndex()); fireTouchDown = true; updateFire();
      }
      else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
          || (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == firePointer)) {
        firePointer = -1; fireTouchDown = false; updateFire();
      }
      return true;
    });
    // A non-touch activation fires for 120 ms. Removing the pending fireClickUp first restarts
    // that timer on repeated clicks instead of cutting the new burst short.
    fire.setOnClickListener(v -> { if (acceptWeaponInput()) { main.removeCallbacks(fireClickUp); fireClickDown = true; updateFire(); main.postDelayed(fireClickUp, 120); } });
    add(view, fire, 1.2f);
    Button reload = weaponButton("Перезарядить", "Перезарядить MP40"); reload.setOnClickListener(v -> weaponKey(114));
    // buttons() sets the initial enabled states. EngineQa.create reads the launching intent and
    // may return null, which later uses check.
    add(view, reload, 1.2f); root.addView(view); setContentView(root); root.requestApplyInsets(); buttons();
    qa = EngineQa.create(this, getIntent());
  }

  private void movement(LinearLayout row, String label, String description, int direction) {
    Button button = button(label); button.setContentDescription(description); gameButtons.add(button);
    // A touch hold sets the direction until release. A click below sets it for 120 ms and then
    // clears it.
    hold(button, () -> { held[direction] = true; movement(); },
        () -> { held[direction] = false; movement(); });
    button.setOnClickListener(v -> { if (acceptInput()) { held[direction] = true; movement(); main.postDelayed(() -> { held[direction] = false; movement(); }, 120); } });
    add(row, button);
  }
  private void movement() {
    // held is still updated before start, but it is forwarded only once the engine runs.
    if (!nativeStarted) return;
    // Opposite keys cancel out. Forward plus right gives x=1 and y=1, length ≈1.414, so both
    // become ≈0.707 and diagonal speed matches straight speed. The active flag is false only when
    // everything cancels to zero.
    float x = (held[3] ? 1 : 0) - (held[0] ? 1 : 0), y = (held[1] ? 1 : 0) - (held[2] ? 1 : 0);
    float length = (float) Math.sqrt(x * x + y * y); if (length > 1) { x /= length; y /= length; }
    EngineNative.analog(x != 0 || y != 0, x, y);
  }
  private Button weaponButton(String label, String description) {
    Button button = button(label); button.setContentDescription(description);
    // Weapon buttons are in both lists. buttons() applies the weapon rule after the general rule,
    // so the weapon rule decides their final state.
    gameButtons.add(button); weaponButtons.add(button); return button;
  }
  private boolean acceptWeaponInput() { return trainyard && acceptInput(); }
  private void weaponKey(int key) {
    if (!acceptWeaponInput()) return;
    // Sends press and release at once, a single action with no hold.
    EngineNative.key(true, key, 0); EngineNative.key(false, key, 0);
  }
  /**
   * Touch and click are two separate sources for firing. attackDown is the last value sent to the
   * engine, so only changes are sent.
   */
  private int firePointer = -1; private boolean fireTouchDown, fireClickDown, attackDown;
  private final Runnable fireClickUp = () -> { fireClickDown = false; updateFire(); };
  private void updateFire() {
    // When input stops being accepted, for example after a pause, value turns false and a release
    // is sent even if a source is still set.
    boolean value = acceptWeaponInput() && (fireTouchDown || fireClickDown);
    if (value != attackDown) { attackDown = value; if (nativeStarted) EngineNative.key(value, MOUSE1, 0); }
    if (fire != null) fire.setPressed(value);
  }
  private void look(LinearLayout row, String label, String description, float x, float y) {
    Button button = button(label); button.setContentDescription(description); gameButtons.add(button);
    // Pressing starts the tick at once. Removing lookTick first stops two loops from running when
    // a button is pressed again before the last loop ended.
    hold(button, () -> { lookX = x; lookY = y; main.removeCallbacks(lookTick); lookTick.run(); }, () -> {
      lookX = 0; lookY = 0; main.removeCallbacks(lookTick);
    });
    // A click is one step four ticks large, for example 14 × 4 = 56 on one axis.
    button.setOnClickListener(v -> { if (acceptInput()) EngineNative.motion(x * 4, y * 4); });
    add(row, button, .6f);
  }
  private final Runnable lookTick = new Runnable() {
    @Override public void run() {
      // Repeats every 32 ms while a rate is set and input is accepted. It stops by itself once
      // either condition fails.
      if (acceptInput() && (lookX != 0 || lookY != 0)) {
        EngineNative.motion(lookX, lookY); main.postDelayed(this, 32);
      }
    }
  };
  /**
   * A down is ignored while input is refused, but up and cancel always run so a hold is released.
   * Returning true stops touches from turning into clicks.
   */
  private void hold(Button button, Runnable down, Runnable up) {
    button.setOnTouchListener((view, event) -> {
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN) { if (!acceptInput()) return true; view.setPressed(true); down.run(); return true; }
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { view.setPressed(false); up.run(); return true; }
      return true;
    });
  }
  private void buttons() {
    // Picking is locked during loading and after start. Starting also needs imported data.
    choose.setEnabled(!loading && !nativeStarted); start.setEnabled(sourceRoot != null && !loading && !nativeStarted);
    exit.setEnabled(!quitting); for (Button button : gameButtons) button.setEnabled(acceptInput());
    boolean weapons = acceptWeaponInput();
    for (Button button : weaponButtons) { button.setEnabled(weapons); button.setAlpha(weapons ? 1f : .45f); }
  }
  private void pick() {
    if (loading || nativeStarted) return;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivityForResult(intent, PICK_GAME);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Only a successful picker result that carries a tree URI starts an import.
    if (request != PICK_GAME || result != RESULT_OK || data == null || data.getData() == null) return;
    Uri treeUri = data.getData(); loading = true; progress.setVisibility(View.VISIBLE); buttons();
    message("Проверка папки оригинальной игры…");
    importer.execute(() -> {
      try {
        // The copy runs on the importer thread. Progress lines are posted to the main thread and
        // dropped once loading has ended or the activity is gone.
        File next = EngineDataImport.copy(this, treeUri, line -> main.post(() -> { if (!isDestroyed() && loading) message(line); }));
        main.post(() -> {
          if (isDestroyed()) return;
          // Applied on the main thread after the copy returns, so sourceRoot and the labels change
          // together.
          sourceRoot = next;
          trainyard = EngineDataImport.trainyard(sourceRoot);
          start.setText(trainyard ? "Запустить trainyard" : "Запустить empty");
          hint.setText(mapHint());
          loading = false;
          progress.setVisibility(View.INVISIBLE);
          message("Оригинальные архивы скопированы. Можно запускать.");
          buttons();
        });
      } catch (Exception failure) {
        main.post(() -> {
          if (isDestroyed()) return;
          loading = false; progress.setVisibility(View.INVISIBLE);
          // Shows the exception's class name when it has no message.
          message("Импорт: " + (failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage())); buttons();
        });
      }
    });
  }

  void startEngine() {
    // Guards against a second start, a start during import and a start without data.
    if (nativeStarted || loading || sourceRoot == null) return;
    // The engine needs a visible activity and a ready surface. surfaceSize retries the start
    // automatically in QA runs.
    if (!foreground || !surface.ready()) { message("Дождитесь готовности игровой поверхности."); return; }
    message(trainyard ? "Запуск исходной trainyard…" : "Запуск исходной empty…");
    progress.setVisibility(View.VISIBLE);
    loading = true; buttons();
    // Locks the buffer to the last size surfaceSize reported, matching the width and height passed
    // to the engine.
    surface.getHolder().setFixedSize(width, height);
    float refreshRate = getWindowManager().getDefaultDisplay().getRefreshRate();
    // Runs synchronously on the main thread. The refresh rate is rounded, for example 59.94
    // becomes 60. A non-empty error string aborts the start and is shown to the user.
    String error = EngineNative.start(getApplicationInfo().nativeLibraryDir, sourceRoot.getAbsolutePath(),
        new File(sourceRoot, "save").getAbsolutePath(), surface.getHolder().getSurface(), width, height,
        Math.round(refreshRate), trainyard, callbacks);
    loading = false;
    if (!error.isEmpty()) {
      progress.setVisibility(View.INVISIBLE); message("Запуск: " + error); buttons(); return;
    }
    // Focus on the surface lets key events arrive through dispatchKeyEvent.
    nativeStarted = true; surface.requestFocus(); buttons();
  }
  void nativeState(int state) {
    // A repeated report of the same state is ignored.
    if (state == lastState) return; lastState = state;
    // Only the exact value 8 sets this latch, so a state 2 reported before any loading doesn't
    // count as playing.
    if (state == 8) startupLoadingSeen = true;
    // Leaving the playing state releases everything held, so nothing stays pressed in the engine.
    boolean wasGame = game; game = state == 2 && startupLoadingSeen; if (wasGame && !game) releaseInput();
    // The loading bit is checked first, so its message wins over the console and menu bits.
    if ((state & 8) != 0) { message("Загрузка исходной карты…"); progress.setVisibility(View.VISIBLE); }
    else if (game) {
      message(trainyard
          ? "Trainyard загружена. Для теста оружия нажмите «Выдать MP40»."
          : "empty загружена. Кнопки — ходьба, движение по сцене — обзор.");
      progress.setVisibility(View.INVISIBLE);
    } else if ((state & 0x10) != 0) { message("Консоль движка"); progress.setVisibility(View.INVISIBLE); }
    else if ((state & 0x20) != 0) { message("Меню движка"); progress.setVisibility(View.INVISIBLE); }
    // qa is told on each new state change that ends with a level playing.
    buttons(); if (game && qa != null) qa.gameReady();
  }
  /**
   * The single gate for game input: engine started, foreground, level playing, not quitting, and
   * surface ready.
   */
  boolean acceptInput() { return nativeStarted && foreground && game && !quitting && surface != null && surface.ready(); }
  View gameSurface() { return surface; }
  void grabMouse(boolean grab) { }
  /**
   * Records the size. In a QA run with imported data, a start is posted to run after this callback
   * returns; startEngine's own guards stop duplicates.
   */
  void surfaceSize(int w, int h) { width = w; height = h; buttons(); if (qa != null && sourceRoot != null && !nativeStarted) main.post(this::startEngine); }
  /**
   * A recreated surface is handed to the running engine, but not while quitting.
   */
  void surfaceCreated(Surface s) { if (nativeStarted && !quitting) EngineNative.surface(s); buttons(); }
  /**
   * Input is released before the engine is given null.
   */
  void surfaceDestroyed() { releaseInput(); if (nativeStarted && !quitting) EngineNative.surface(null); buttons(); }
  private void releaseInput() {
    // Clears every input source and cancels the look and click timers. updateFire then sends a
    // fire release if one is pending, and clearInput resets the engine side.
    for (int i = 0; i < held.length; i++) held[i] = false; lookX = lookY = 0;
    main.removeCallbacks(lookTick); main.removeCallbacks(fireClickUp); firePointer = -1;
    fireClickDown = fireTouchDown = false; updateFire(); if (nativeStarted) EngineNative.clearInput();
  }
  /**
   * The engine stays paused while the dialog is open. Continue or cancel resumes it only in the
   * foreground; otherwise onResume resumes it later, once the dialog is closed.
   */
  private void back() {
    if (quitting) return;
    // Before the engine has started, back just closes the activity.
    if (!nativeStarted) { finish(); return; }
    releaseInput(); EngineNative.pause();
    exitDialog = new AlertDialog.Builder(this).setTitle("Выйти из уровня?")
        .setMessage("Движок завершит этот запуск.").setPositiveButton("Выйти", (dialog, which) -> quit())
        .setNegativeButton("Продолжить", (dialog, which) -> { if (foreground) EngineNative.resume(); })
        .setOnCancelListener(dialog -> { if (foreground) EngineNative.resume(); }).show();
  }
  private void quit() {
    // quitting is set first, so repeated exits return early and acceptInput refuses all input.
    if (quitting) return; quitting = true; releaseInput(); buttons(); message("Завершение движка…");
    EngineNative.requestQuit();
  }
  @Override public void onBackPressed() { back(); }
  /**
   * foreground is cleared before releaseInput, so updateFire sees input as refused and releases
   * the fire key.
   */
  @Override protected void onPause() { foreground = false; releaseInput(); if (nativeStarted) EngineNative.pause(); callbacks.pauseAudio(); buttons(); super.onPause(); }
  /**
   * Audio resumes even while the exit dialog keeps the engine paused.
   */
  @Override protected void onResume() { super.onResume(); foreground = true; if (nativeStarted && (exitDialog == null || !exitDialog.isShowing())) EngineNative.resume(); callbacks.resumeAudio(); buttons(); }
  @Override protected void onDestroy() {
    // Stops qa, interrupts the import, drops pending posts such as the look tick, click pulses and
    // a queued start, releases input, and then asks the engine to quit.
    if (qa != null) qa.destroy(); importer.shutdownNow(); main.removeCallbacksAndMessages(null); releaseInput();
    if (nativeStarted) EngineNative.requestQuit(); callbacks.destroy(); super.onDestroy();
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // Back always goes to the default dispatch and never reaches the engine.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
    // Other keys also pass through while input is refused.
    if (!acceptInput()) return super.dispatchKeyEvent(event);
    int key = 0;
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_W: key = 119; break;
      case KeyEvent.KEYCODE_S: key = 115; break;
      case KeyEvent.KEYCODE_A: key = 97; break;
      case KeyEvent.KEYCODE_D: key = 100; break;
      case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT: key = 142; break;
      case KeyEvent.KEYCODE_SPACE: key = 32; break;
      case KeyEvent.KEYCODE_M:
        // M and R are mapped only in trainyard. Otherwise key stays 0 and the event passes on.
        if (trainyard) key = 109; break;
      case KeyEvent.KEYCODE_R:
        if (trainyard) key = 114; break;
      case KeyEvent.KEYCODE_F8: key = 156; break;
      case KeyEvent.KEYCODE_ESCAPE: key = 27; break;
      default: break;
    }
    if (key == 0) return super.dispatchKeyEvent(event);
    boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
    // Ignore auto-repeat for one-shot actions (give weapon, reload, F8).
    if (down && event.getRepeatCount() > 0
        && (key == 109 || key == 114 || key == 156)) return true;
    // Only down and up reach the engine. Other actions are consumed without being sent.
    if (down || event.getAction() == KeyEvent.ACTION_UP) EngineNative.key(down, key, 0);
    return true;
  }
}
