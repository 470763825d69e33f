package com.weldetra.core.data.model;

/**
 * An obstacle of a spot; spots carry only obstacle ids (Spot.getObstacles).
 */
public class Obstacle {
}
