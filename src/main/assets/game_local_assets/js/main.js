// bundled copy of the game's start script
