package de.pririrel.driveonweb

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File

/**
 * The start (not a test; left out of `mvn test`): launches the app from the manifest's launcher intent with the
 * stand-in server running, prints the view tree it shows and writes target/screenshot.png.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        StubServer.ensureStarted()
        val activity = AppRunner.start<android.app.Activity>(AppRunner.launcherIntent())
        AppRunner.waitFor(2000) { false }
        val root = activity.window.decorView
        println("== ${activity.javaClass.name} ==")
        println(AppRunner.dump(root))
        runCatching {
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/screenshot.png")
        }.onFailure { println("no screenshot: $it") }
    }
}
