package com.lanravo.model;

import java.math.BigDecimal;

/**
 * The server's record of one live score (see Lanravo.updatePlayersCurrentScore).
 */
public class Heartbeat {
    private String id;
    private BigDecimal score;
    private String reportedAt;
}
