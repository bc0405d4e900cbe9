/*
 * Builds the activity's whole Compose UI from the model the activity holds. The model's current
 * screen drives an animated switch between screen composables. Each screen sits in a saveable
 * state slot keyed by the screen, so its state survives leaving and coming back. The bottom menu
 * shows only on tab screens, and its measured height is passed down as content padding. Back
 * presses go through the model, effects run on toast and screen changes, and the update and code
 * dialogs are composed on every screen.
 */
package com.garsatro.vpn

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

class MainActivityContent(private val activity: MainActivity) {
    @Composable
    fun Content() {
        val model = activity.model
        val context = LocalContext.current
        // Показ тоста при каждой смене текста.
        val toast = model.toast
        LaunchedEffect(toast) {
            toast.toastEffect(model, context)
        }

        // «Назад»: сначала история модели, затем возврат на стартовую
        // вкладку, иначе приложение уходит в фон.
        BackHandler(enabled = true) {
            // A true result from back() means the model handled the press itself, and only false
            // falls through to the tab and background logic.
            if (!model.back()) {
                if (model.screen in TABS && model.screen != model.start) {
                    model.home(model.start)
                } else {
                    // The task is moved to the background, not finished, so the activity and its
                    // model stay alive.
                    activity.moveTaskToBack(true)
                }
            }
        }

        // State сохраняется вместе со скроллом при смене экрана.
        val saveableStateHolder = rememberSaveableStateHolder()

        // Высота нижнего меню известна только после замера — до неё
        // отступ 0.
        val bottomPad = remember { mutableStateOf(0.dp) }
        val density = LocalDensity.current

        Box(
            Modifier
                .fillMaxSize()
        ) {
            AppBackground(model.screen)
            // Direction 0 gives a fade with a slight scale-in and a plain fade-out. Otherwise the
            // new screen slides in by a twelfth of its width and the old one slides out the other
            // way by a twenty-fourth, signed by direction. At width 1080 px and direction 1 it
            // enters from +90 px and leaves toward -45 px. The width is divided before the
            // multiply, and size changes are not animated.
            AnimatedContent(
                targetState = model.screen,
                modifier = Modifier.fillMaxSize(),
                transitionSpec = {
                    val direction = model.direction
                    val enter = fadeIn(tween(220, 50)) +
                        if (direction == 0) scaleIn(tween(220, 50), initialScale = 0.985f)
                        else slideInHorizontally(tween(260, easing = FastOutSlowInEasing)) { full -> full / 12 * direction }
                    val exit = fadeOut(tween(90)) +
                        if (direction == 0) ExitTransition.None
                        else slideOutHorizontally(tween(200)) { full -> -full / 24 * direction }
                    (enter togetherWith exit) using null
                },
                label = "screen",
            ) { target ->
                saveableStateHolder.SaveableStateProvider(target) {
                    // Screens read the menu height from LocalContentPadding so they can leave room
                    // for the bottom menu; screens without the menu get 0.
                    CompositionLocalProvider(LocalContentPadding provides if (target in TABS) bottomPad.value else 0.dp) {
                        Column(Modifier.fillMaxSize()) {
                            activity.Content(model, target)
                        }
                    }
                }
            }
            if (model.screen in TABS) {
                BottomNav(
                    model,
                    Modifier.align(Alignment.BottomCenter).onSizeChanged {
                        // Pixels become dp through the current density, so 168 px at density 2.625
                        // gives 64 dp. Writing the state recomposes the screens with the new
                        // padding.
                        bottomPad.value = with(density) { it.height.toDp() }
                    },
                )
            }
        }

        // Restarts on every screen change and hands the state holder to the new screen's
        // forgetClosed.
        LaunchedEffect(model.screen) {
            model.screen.forgetClosed(saveableStateHolder, model)
        }
        // Диалог обновлений накладывается поверх любого экрана.
        UpdateDialog(model)

        CodeDialog(model)
    }
}

/** Показывает текст модели тостом и стирает его, чтобы тот же текст можно было показать снова. */
private fun String?.toastEffect(model: AppModel, context: Context) {
    if (this == null) return
    Toast.makeText(context, this, Toast.LENGTH_SHORT).show()
    model.toast = null
}

/** Забывает сохранённое состояние экранов, из которых ушли насовсем (AppModel.closed). */
private fun Screen.forgetClosed(holder: SaveableStateHolder, model: AppModel) {
    model.closed.filter { it != this }.forEach(holder::removeState)
    model.closed.clear()
}
