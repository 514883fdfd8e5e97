package com.example.neondash

import org.junit.Test

/**
 * The README's start command (not part of `mvn test`): MainActivity under Robolectric against the
 * server stand-in; prints what the first screen shows and writes target/screenshots/start.png.
 */
class StartApp : AppHarness() {
    @Test fun start() {
        launch()
        waitFor("the first screen") { texts().isNotEmpty() }
        println("screen: ${texts()}")
        println("screenshot: ${screenshot("start").absolutePath}")
    }
}
