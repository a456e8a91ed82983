/*
 * Wraps the data object from the init reply, of which only the single-player flag is read.
 */
package com.torrora.android.sdk.model;

import org.json.JSONObject;

/**
 * 初始化时服务器下发的数据
 */
public class InitData {
    private final GameConfig gameConfig;

    public InitData(JSONObject data) {
        JSONObject config = data.optJSONObject("gameConfig");
        // A missing gameConfig object or a missing flag both give false.
        gameConfig = new GameConfig(config != null && config.optBoolean("isSinglePlayerGame"));
    }

    public GameConfig getGameConfig() {
        return gameConfig;
    }

    public static class GameConfig {
        private final boolean singlePlayerGame;

        GameConfig(boolean singlePlayerGame) {
            this.singlePlayerGame = singlePlayerGame;
        }

        public boolean isSinglePlayerGame() {
            return singlePlayerGame;
        }
    }
}
