package app.lanlania.ui

/** Playful loading messages, each with a trailing emoji. */
object FunMessages {
    // Messages shown while the app starts up.
    val startup = listOf(
        "Tuning the strings…", "Warming up the amplifiers…", "Dusting off the vinyl…",
        "Untangling the headphone cables…", "Asking the orchestra to take their seats…",
        "Finding middle C…", "Rosining the bow…", "Waking up the choir…",
        "Spinning up the turntable…", "Telling the drummer to count us in…",
    ).map { "$it 🎶" }

    /**
     * As with startup, the emoji is added once, when the object is first used, so every stored
     * string already ends with it.
     */
    val library = listOf(
        "Flipping through the crates…", "Alphabetizing the albums…", "Counting the records…",
        "Looking behind the couch for lost CDs…", "Polishing the covers…",
    ).map { "$it 📀" }

    val folders = listOf(
        "Opening every drawer…", "Peeking into the folders…", "Sorting the sheet music…",
        "Counting every last song…", "Following the trail of file names…",
    ).map { "$it 📁" }

    val mixes = listOf(
        "Shuffling the deck…", "Mixing something tasty…", "Dropping the needle at random…",
        "Stirring the playlist pot…", "Raiding the back catalogue…",
    ).map { "$it 🎲" }

    val radio = listOf(
        "Turning the dial…", "Chasing frequencies…", "Waking up the radio towers…",
        "Tuning in…", "Listening for a clear signal…",
    ).map { "$it 📻" }

    /**
     * Search, jw and lyrics hold four entries, not five. Every list is non-empty, so a random pick
     * always finds a message.
     */
    val search = listOf(
        "Digging through the crates…", "Asking the librarian…", "Checking every shelf…",
        "Following your hunch…",
    ).map { "$it 🔎" }

    val jw = listOf(
        "Warming up the voices…", "Finding the right key…", "Gathering the singers…",
        "Opening the songbook…",
    ).map { "$it 🎤" }

    val lyrics = listOf(
        "Asking the singer to repeat that…", "Turning the page…", "Looking for the words…",
        "Clearing the throat…",
    ).map { "$it 📝" }

    /**
     * Each category has its own emoji, so the symbol tells apart which load a message belongs to.
     */
    val players = listOf(
        "Calling out across the living room…", "Knocking on the speakers…",
        "Listening for the Pi to answer…", "Waving at the streamer…",
    ).map { "$it 🔊" }
}
