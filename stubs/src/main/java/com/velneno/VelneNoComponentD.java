package com.velneno;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Stand-in for the chart engine's off-screen component (a renderer that no registry serves). It
 * draws no chart: render() makes a blank canvas of the asked width and height, with no image map
 * and no node data.
 */
public class VelneNoComponentD {
    private BufferedImage image;

    /** Takes the chart's attributes: width and height in pixels, data, id and license. */
    public void render(Map attributes) {
        int width = Integer.parseInt(String.valueOf(attributes.get("width")));
        int height = Integer.parseInt(String.valueOf(attributes.get("height")));
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
    }

    public Image getImage() {
        return image;
    }

    public String getHtmlArea() {
        return "";
    }

    public String getNodeInfo() {
        return "";
    }
}
