/*
 * Lets the user position an image inside a 3:1 frame by dragging, pinching or using the slider,
 * then passes that framing to the caller through computeCoverCropRect. The frame's pixel size
 * comes from onSizeChanged and the image's intrinsic size from the loader's success callback.
 * Until both are positive, the controls are disabled and a spinner shows. Pinching, dragging, the
 * slider and reset all write the same state (zoom, offsetX, offsetY), which each recomposition
 * turns into a display size and a translation of an unbounded image. Every change goes through
 * clampOffsets so that the image always covers the frame.
 */
package ru.sellavik.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import ru.sellavik.app.data.CoverCropRect
import ru.sellavik.app.data.computeCoverCropRect
import ru.sellavik.app.ui.theme.BrandBlue

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Zoom multiplies the cover scale, so 1 means the image just fills the frame and 3 means three
 * times that size.
 */
private const val MIN_ZOOM = 1f
private const val MAX_ZOOM = 3f

/**
 * Диалог кадрирования обложки в рамке 3:1: картинку можно перетаскивать и приближать
 * (жестом или слайдером), по «Сохранить» в [onConfirm] уходит вычисленный [CoverCropRect].
 */
@Composable
fun CoverCropDialog(
    imageModel: Any,
    isSaving: Boolean = false,
    onPickAnother: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    onConfirm: (CoverCropRect) -> Unit,
) {
    // Not keyed on imageModel, so the measured frame size survives a change of image while the
    // per-image state below resets.
    var frameSize by remember { mutableStateOf(IntSize.Zero) }
    // Собственный размер загруженной картинки.
    var natSize by remember(imageModel) { mutableStateOf(Size.Zero) }
    // Keyed on imageModel, so a new image restarts at 1× with zero offsets and initialized false,
    // which lets the LaunchedEffect centre it again once its size arrives.
    var zoom by remember(imageModel) { mutableFloatStateOf(MIN_ZOOM) }
    // Сдвиг верхнего-левого угла картинки относительно кадра (в координатах кадра).
    var offsetX by remember(imageModel) { mutableFloatStateOf(0f) }
    var offsetY by remember(imageModel) { mutableFloatStateOf(0f) }
    // Makes the LaunchedEffect centre only once per image, so later frame resizes keep the user's
    // position.
    var initialized by remember(imageModel) { mutableStateOf(false) }

    // Pixel sizes that stay zero until the first layout and until the image has loaded.
    val frameW = frameSize.width.toFloat()
    val frameH = frameSize.height.toFloat()
    val natW = natSize.width
    val natH = natSize.height
    // Every division by a size is gated on this, so zero sizes never produce infinite or NaN
    // scales.
    val hasSizes = frameW > 0f && frameH > 0f && natW > 0f && natH > 0f

    // Базовый (cover, заполнение рамки) масштаб.
    val baseScale = if (hasSizes) max(frameW / natW, frameH / natH) else 1f
    // Displayed size in pixels. Example: a 900×300 frame and a 1200×800 image give baseScale =
    // max(0.75, 0.375) = 0.75, so at zoom 1 the image is 900×600 and overhangs the frame
    // vertically by 300.
    val dispW = if (hasSizes) natW * baseScale * zoom else 1f
    val dispH = if (hasSizes) natH * baseScale * zoom else 1f

    // Сдвиги ограничиваются так, чтобы картинка всегда закрывала кадр.
    fun clampOffsets(x: Float, y: Float, w: Float, h: Float): Pair<Float, Float> {
        // Offsets are never positive: the image's left or top edge cannot move inside the frame,
        // and its right or bottom edge cannot pass the frame's. For the 900×600 image in a 900×300
        // frame, x is pinned to 0 and y ranges over [-300, 0].
        val minX = min(0f, frameW - w)
        val minY = min(0f, frameH - h)
        return Pair(x.coerceIn(minX, 0f), y.coerceIn(minY, 0f))
    }

    // Смена масштаба с якорем в центре кадра.
    fun applyZoom(newZoom: Float) {
        // The slider already stays in range, but direct calls are coerced too.
        val nz = newZoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        // Without sizes there is no anchor point to keep, so only zoom changes and resetCenter
        // places the image later.
        if (!hasSizes) {
            zoom = nz
            return
        }
        // The image point under the frame centre is stored as a fraction of the current display
        // size and then put back under the centre at the new size. Example: a 900×600 image at (0,
        // -150) in a 900×300 frame gives fractions 450/900 = 0.5 and 300/600 = 0.5. At 2× it is
        // 1800×1200 with offsets (450-900, 150-600) = (-450, -450), which lies within [-900, 0].
        val fcx = frameW / 2f
        val anchorRatioX = (fcx - offsetX) / dispW
        val fcy = frameH / 2f
        val anchorRatioY = (fcy - offsetY) / dispH
        // Computed from nz rather than taken from dispW, because dispW still reflects the old zoom
        // until the next recomposition.
        val nextDrawW = natW * baseScale * nz
        val nextDrawH = natH * baseScale * nz
        val clamped = clampOffsets(fcx - anchorRatioX * nextDrawW, fcy - anchorRatioY * nextDrawH, nextDrawW, nextDrawH)
        zoom = nz
        offsetX = clamped.first
        offsetY = clamped.second
    }

    // 1× и картинка по центру кадра.
    fun resetCenter() {
        // Zoom resets even without sizes, so a later centring starts from 1×.
        zoom = MIN_ZOOM
        if (!hasSizes) return
        val w = natW * baseScale
        val h = natH * baseScale
        // Splits the overhang evenly, giving (0, -150) for the 900×600 example. At cover scale
        // this value always lies inside the clamp range.
        val clamped = clampOffsets((frameW - w) / 2f, (frameH - h) / 2f, w, h)
        offsetX = clamped.first
        offsetY = clamped.second
    }

    // Центрируем после первого размера/изображения — диалог открывается на полном заполнении.
    LaunchedEffect(frameSize, natSize) {
        // The effect reruns whenever either size changes, so whichever size arrives second
        // triggers the centring.
        if (hasSizes && !initialized) {
            resetCenter()
            initialized = true
        }
    }

    // Used to convert the pixel display size into dp for Modifier.size.
    val density = LocalDensity.current

    // Во время сохранения диалог не закрывается.
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        title = { Text("Обложка") },
        confirmButton = {
            Button(
                enabled = !isSaving && hasSizes,
                onClick = {
                    onConfirm(computeCoverCropRect(natW, natH, frameW, frameH, zoom, offsetX, offsetY))
                },
            ) {
                // While saving, the spinner replaces the label and the button is disabled.
                if (isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Сохранить")
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isSaving,
            ) { Text("Отмена") }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Перетащите картинку пальцем или приблизьте её",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )

                // aspectRatio(3f) makes the height a third of the width, onSizeChanged reports
                // that size in pixels, and clip hides the parts of the image outside the frame.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(3f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF0D141C))
                        .border(2.dp, BrandBlue, RoundedCornerShape(10.dp))
                        .onSizeChanged { frameSize = it }
                        .pointerInput(hasSizes, baseScale, frameSize, natSize, isSaving) {
                            // The detector restarts when any key changes, so it sees fresh frameW,
                            // frameH and baseScale. Zoom and the offsets are state reads and are
                            // current on every event.
                            detectTransformGestures { _, pan, gestureZoom, _ ->
                                if (!hasSizes || isSaving) return@detectTransformGestures
                                val prevZoom = zoom
                                // gestureZoom is a ratio for this event, so it multiplies the
                                // current zoom: 1.1 at zoom 2 gives 2.2, and the result is capped
                                // at 3.
                                val nextZoom = (gestureZoom * prevZoom).coerceIn(MIN_ZOOM, MAX_ZOOM)
                                // Recomputed from prevZoom so the anchor fraction uses the same
                                // zoom read on this event.
                                val prevDrawW = natSize.width * baseScale * prevZoom
                                val prevDrawH = natSize.height * baseScale * prevZoom
                                val fcx = frameW / 2f
                                val fcy = frameH / 2f
                                // Точка под центром кадра якорится при зуме, потом — пан пальца.
                                val anchorRatioX = (fcx - offsetX) / prevDrawW
                                val anchorRatioY = (fcy - offsetY) / prevDrawH
                                val nextDrawW = natSize.width * baseScale * nextZoom
                                val nextDrawH = natSize.height * baseScale * nextZoom
                                // The pan is added after anchoring, so a plain drag (gestureZoom
                                // 1) shifts the offsets by exactly the pan.
                                val nextOffsetX = fcx - anchorRatioX * nextDrawW + pan.x
                                val nextOffsetY = fcy - anchorRatioY * nextDrawH + pan.y
                                // Clamping after both zoom and pan keeps the frame covered even
                                // when pinching out near an edge.
                                val nextClamped = clampOffsets(
                                    nextOffsetX,
                                    nextOffsetY,
                                    nextDrawW,
                                    nextDrawH,
                                )
                                zoom = nextZoom
                                offsetX = nextClamped.first
                                offsetY = nextClamped.second
                            }
                        },
                ) {
                    // Unbounded top-start wrapContentSize lets the image be larger than the frame
                    // with its corner at the frame's corner. It is laid out at the display size
                    // and moved only through the graphics layer, so dragging changes translation
                    // without remeasuring.
                    AsyncImage(
                        // Decoded at the picture's own size: the layout size is 1 px until natSize
                        // is known, and a decode for it would give a blurred, tiny natSize.
                        model = ImageRequest.Builder(LocalContext.current).data(imageModel)
                            .size(coil.size.Size.ORIGINAL).build(),
                        contentDescription = null,
                        onSuccess = { success ->
                            val intrinsic = success.painter.intrinsicSize
                            if (intrinsic.width > 0f && intrinsic.height > 0f) {
                                // Only positive intrinsic sizes are accepted; otherwise natSize
                                // stays zero and the spinner remains.
                                natSize = intrinsic
                            }
                        },
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier
                            .wrapContentSize(Alignment.TopStart, unbounded = true)
                            .graphicsLayer {
                                translationX = offsetX
                                translationY = offsetY
                            }
                            .size(
                                width = with(density) { dispW.toDp() },
                                height = with(density) { dispH.toDp() },
                            ),
                    )

                    // Сетка третей поверх кадра.
                    Canvas(Modifier.fillMaxSize()) {
                        // The lines are placed at one and two thirds of each side.
                        val cellW = size.width / 3f
                        val cellH = size.height / 3f
                        val tick = Color.White.copy(alpha = 0.25f)
                        for (i in 1..2) {
                            val x = cellW * i
                            drawLine(
                                color = tick,
                                start = Offset(x, 0f),
                                end = Offset(x, size.height),
                                strokeWidth = 1f,
                            )
                            val y = cellH * i
                            drawLine(
                                color = tick,
                                start = Offset(0f, y),
                                end = Offset(size.width, y),
                                strokeWidth = 1f,
                            )
                        }
                    }

                    // Пока размеры кадра или картинки неизвестны — индикатор загрузки.
                    if (!hasSizes) {
                        // Declared last in the Box, so it is drawn above the image and the grid.
                        CircularProgressIndicator(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(28.dp),
                            color = BrandBlue,
                        )
                    }
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        "Масштаб",
                        fontSize = 12.sp,
                    )
                    // Routed through applyZoom, so the slider keeps the centre anchor and clamping
                    // just as pinching does.
                    Slider(
                        value = zoom,
                        onValueChange = { next -> applyZoom(next) },
                        enabled = !isSaving && hasSizes,
                        valueRange = MIN_ZOOM..MAX_ZOOM,
                        modifier = Modifier.weight(1f),
                    )
                    // Shows zoom as a rounded percentage, so 1.5 reads as 150%.
                    Text(
                        "${(zoom * 100f).roundToInt()}%",
                        fontSize = 12.sp,
                    )
                }

                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Сброс: 1× и заново по центру.
                    OutlinedButton(
                        enabled = !isSaving && hasSizes,
                        onClick = { resetCenter() },
                        modifier = Modifier.weight(1f),
                    ) { Text("Сброс") }
                    // Appears only when the caller supplies a handler. It is not gated on
                    // hasSizes, so it works while the image is still loading.
                    if (onPickAnother != null) {
                        OutlinedButton(
                            enabled = !isSaving,
                            onClick = onPickAnother,
                            modifier = Modifier.weight(1f),
                        ) { Text("Другое фото") }
                    }
                }
            }
        },
    )
}
