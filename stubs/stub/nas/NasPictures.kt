// Stands in for the pictures the NAS device and the cloud draw: the slider verify picture, the
// official group's QR picture and the thumbnails of the media files.
package stub.nas

import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlin.random.Random

internal object NasPictures {
    const val WIDTH = 336
    private const val HEIGHT = 200
    private const val PIECE = 56

    /**
     * Three strips of WIDTH × HEIGHT stacked: the background with a dark gap, the piece alone at
     * the left edge on a clear strip, and the plain background. Answers the gap's left edge too.
     */
    fun verifyPicture(): Pair<Int, ByteArray> {
        val gap = Random.nextInt(WIDTH / 4, WIDTH * 3 / 4 - 4)
        val y = Random.nextInt(10, HEIGHT - PIECE - 10)
        val bg = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB)
        bg.createGraphics().run {
            paint = GradientPaint(0f, 0f, Color(Random.nextInt(0xFFFFFF)), WIDTH.toFloat(), HEIGHT.toFloat(), Color(Random.nextInt(0xFFFFFF)))
            fillRect(0, 0, WIDTH, HEIGHT)
            repeat(12) {
                color = Color(Random.nextInt(0xFFFFFF) or 0x80000000.toInt(), true)
                fillOval(Random.nextInt(WIDTH), Random.nextInt(HEIGHT), 20 + Random.nextInt(60), 20 + Random.nextInt(60))
            }
            dispose()
        }
        val img = BufferedImage(WIDTH, HEIGHT * 3, BufferedImage.TYPE_INT_ARGB)
        img.createGraphics().run {
            drawImage(bg, 0, 0, null)
            color = Color(0, 0, 0, 160)
            fillRect(gap, y, PIECE, PIECE)
            drawImage(bg.getSubimage(gap, y, PIECE, PIECE), 0, HEIGHT + y, null)
            color = Color.WHITE
            drawRect(0, HEIGHT + y, PIECE - 1, PIECE - 1)
            drawImage(bg, 0, HEIGHT * 2, null)
            dispose()
        }
        return gap to png(img)
    }

    /** A square pattern drawn from text's hash, standing for a QR code. */
    fun qrCode(text: String): ByteArray {
        val bits = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        val n = 16
        val s = 12
        val img = BufferedImage((n + 2) * s, (n + 2) * s, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().run {
            color = Color.WHITE
            fillRect(0, 0, img.width, img.height)
            color = Color.BLACK
            for (i in 0 until n * n) {
                if ((bits[i / 8].toInt() shr (i % 8)) and 1 == 1) fillRect(s + i % n * s, s + i / n * s, s, s)
            }
            dispose()
        }
        return png(img)
    }

    /** The picture scaled to at most 320 px; a grey square with a play mark for anything else. */
    fun thumbnail(f: File): ByteArray {
        val src = runCatching { ImageIO.read(f) }.getOrNull()
        val scale = src?.let { minOf(1.0, 320.0 / maxOf(it.width, it.height)) } ?: 1.0
        val w = src?.let { maxOf(1, (it.width * scale).toInt()) } ?: 160
        val h = src?.let { maxOf(1, (it.height * scale).toInt()) } ?: 160
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().run {
            if (src != null) {
                drawImage(src.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null)
            } else {
                color = Color.GRAY
                fillRect(0, 0, w, h)
                color = Color.WHITE
                fillPolygon(intArrayOf(60, 60, 110), intArrayOf(50, 110, 80), 3)
            }
            dispose()
        }
        return png(img)
    }

    private fun png(img: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
