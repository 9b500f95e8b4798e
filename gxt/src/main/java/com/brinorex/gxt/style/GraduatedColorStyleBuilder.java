/*
 * Turns one numeric property into a polygon style. The property is checked against the schema and
 * split into classes by the chosen classifier. Each class becomes a rule whose filter picks its
 * value range and whose fill is one colour sampled from the named palette. All rules sit in one
 * feature type style bound to the schema's type name, and the style takes the property's name.
 */
package com.brinorex.gxt.style;

import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.enumeration.ClassifyMethod;
import com.brinorex.gxt.statistics.classifier.DataClassify;

import java.awt.Color;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.styling.FeatureTypeStyle;
import org.geotools.styling.Rule;
import org.geotools.styling.Style;
import org.geotools.styling.StyleBuilder;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.Literal;

/**
 * Builds a graduated colour style for polygons: one rule for each class of a numeric property,
 * filled with the colours of a ColorBrewer palette.
 */
public class GraduatedColorStyleBuilder {

    /**
     * Name and colours of each palette: the largest scheme of ColorBrewer 2.0 (http://colorbrewer2.org/),
     * Copyright (c) 2002 Cynthia Brewer, Mark Harrower, and The Pennsylvania State University,
     * Apache License 2.0.
     */
    static final String[] PALETTES = {
            "BrBG", "543005 8c510a bf812d dfc27d f6e8c3 f5f5f5 c7eae5 80cdc1 35978f 01665e 003c30",
            "PiYG", "8e0152 c51b7d de77ae f1b6da fde0ef f7f7f7 e6f5d0 b8e186 7fbc41 4d9221 276419",
            "PRGn", "40004b 762a83 9970ab c2a5cf e7d4e8 f7f7f7 d9f0d3 a6dba0 5aae61 1b7837 00441b",
            "PuOr", "7f3b08 b35806 e08214 fdb863 fee0b6 f7f7f7 d8daeb b2abd2 8073ac 542788 2d004b",
            "RdBu", "67001f b2182b d6604d f4a582 fddbc7 f7f7f7 d1e5f0 92c5de 4393c3 2166ac 053061",
            "RdGy", "67001f b2182b d6604d f4a582 fddbc7 ffffff e0e0e0 bababa 878787 4d4d4d 1a1a1a",
            "RdYlBu", "a50026 d73027 f46d43 fdae61 fee090 ffffbf e0f3f8 abd9e9 74add1 4575b4 313695",
            "RdYlGn", "a50026 d73027 f46d43 fdae61 fee08b ffffbf d9ef8b a6d96a 66bd63 1a9850 006837",
            "Spectral", "9e0142 d53e4f f46d43 fdae61 fee08b ffffbf e6f598 abdda4 66c2a5 3288bd 5e4fa2",
            "Accents", "7fc97f beaed4 fdc086 ffff99 386cb0 f0027f bf5b17 666666",
            "Dark2", "1b9e77 d95f02 7570b3 e7298a 66a61e e6ab02 a6761d 666666",
            "Paired", "a6cee3 1f78b4 b2df8a 33a02c fb9a99 e31a1c fdbf6f ff7f00 cab2d6 6a3d9a ffff99 b15928",
            "Pastel1", "fbb4ae b3cde3 ccebc5 decbe4 fed9a6 ffffcc e5d8bd fddaec f2f2f2",
            "Pastel2", "b3e2cd fdcdac cbd5e8 f4cae4 e6f5c9 fff2ae f1e2cc cccccc",
            "Set1", "e41a1c 377eb8 4daf4a 984ea3 ff7f00 ffff33 a65628 f781bf 999999",
            "Set2", "66c2a5 fc8d62 8da0cb e78ac3 a6d854 ffd92f e5c494 b3b3b3",
            "Set3", "8dd3c7 ffffb3 bebada fb8072 80b1d3 fdb462 b3de69 fccde5 d9d9d9 bc80bd ccebc5 ffed6f",
            "BuGn", "f7fcfd e5f5f9 ccece6 99d8c9 66c2a4 41ae76 238b45 006d2c 00441b",
            "BuPu", "f7fcfd e0ecf4 bfd3e6 9ebcda 8c96c6 8c6bb1 88419d 810f7c 4d004b",
            "GnBu", "f7fcf0 e0f3db ccebc5 a8ddb5 7bccc4 4eb3d3 2b8cbe 0868ac 084081",
            "OrRd", "fff7ec fee8c8 fdd49e fdbb84 fc8d59 ef6548 d7301f b30000 7f0000",
            "PuBu", "fff7fb ece7f2 d0d1e6 a6bddb 74a9cf 3690c0 0570b0 045a8d 023858",
            "PuBuGn", "fff7fb ece2f0 d0d1e6 a6bddb 67a9cf 3690c0 02818a 016c59 014636",
            "PuRd", "f7f4f9 e7e1ef d4b9da c994c7 df65b0 e7298a ce1256 980043 67001f",
            "RdPu", "fff7f3 fde0dd fcc5c0 fa9fb5 f768a1 dd3497 ae017e 7a0177 49006a",
            "YlGn", "ffffe5 f7fcb9 d9f0a3 addd8e 78c679 41ab5d 238443 006837 004529",
            "YlGnBu", "ffffd9 edf8b1 c7e9b4 7fcdbb 41b6c4 1d91c0 225ea8 253494 081d58",
            "YlOrBr", "ffffe5 fff7bc fee391 fec44f fe9929 ec7014 cc4c02 993404 662506",
            "YlOrRd", "ffffcc ffeda0 fed976 feb24c fd8d3c fc4e2a e31a1c bd0026 800026",
            "Blues", "f7fbff deebf7 c6dbef 9ecae1 6baed6 4292c6 2171b5 08519c 08306b",
            "Greens", "f7fcf5 e5f5e0 c7e9c0 a1d99b 74c476 41ab5d 238b45 006d2c 00441b",
            "Grays", "ffffff f0f0f0 d9d9d9 bdbdbd 969696 737373 525252 252525 000000",
            "Oranges", "fff5eb fee6ce fdd0a2 fdae6b fd8d3c f16913 d94801 a63603 7f2704",
            "Purples", "fcfbfd efedf5 dadaeb bcbddc 9e9ac8 807dba 6a51a3 54278f 3f007d",
            "Reds", "fff5f0 fee0d2 fcbba1 fc9272 fb6a4a ef3b2c cb181d a50f15 67000d"
    };

    /**
     * The classes come from the classifier of methodName (a ClassifyMethod name); the first rule
     * takes lower &lt;= value &lt;= upper, each other rule lower &lt; value &lt;= upper, and their
     * colours run evenly through the palette from its first to its last colour.
     */
    public Style createStyle(SimpleFeatureCollection inputFeatures, String propertyName, String methodName,
            int numClasses, String colorPalette) {
        propertyName = FeatureTypes.validateProperty(inputFeatures.getSchema(), propertyName);
        // ClassifyMethod.valueOf throws IllegalArgumentException unless methodName matches a
        // constant exactly, case included; the palette name, by contrast, is matched ignoring
        // case.
        DataClassify classifier = DataClassify.getClassifier(ClassifyMethod.valueOf(methodName), 1.0);
        Double[] classBreaks = classifier.classify(inputFeatures, propertyName, numClasses);
        // Sizing by the breaks actually returned, not by numClasses, keeps colours, rules and
        // breaks aligned even when a classifier gives fewer classes than asked for.
        Color[] colors = getColors(colorPalette, classBreaks.length - 1);

        StyleBuilder sb = new StyleBuilder();
        FilterFactory2 ff = sb.getFilterFactory();
        Expression property = ff.property(propertyName);
        // Rule i covers classBreaks[i] to classBreaks[i + 1], so the breaks must hold one more
        // entry than there are colours.
        Rule[] rules = new Rule[colors.length];
        for (int i = 0; i < rules.length; i++) {
            Literal lower = ff.literal(classBreaks[i]);
            Literal upper = ff.literal(classBreaks[i + 1]);
            // Only the first class includes its lower bound, so a value on a shared break joins
            // the lower class. With breaks 0, 5, 10, both 0 and 5 fall in rule 1 and 7 falls in
            // rule 2.
            Filter filter = i == 0 ? ff.between(property, lower, upper)
                    : ff.and(ff.greater(property, lower), ff.lessOrEqual(property, upper));
            // The fill comes from the palette; every class shares a grey outline 0.5 wide.
            rules[i] = sb.createRule(sb.createPolygonSymbolizer(colors[i], Color.GRAY, 0.5));
            // Rule names are 1-based, such as pop_1 and pop_2 for a property named pop.
            rules[i].setName(propertyName + "_" + (i + 1));
            // The title uses Double.toString for each break, such as 0.0 - 5.0.
            rules[i].getDescription().setTitle(classBreaks[i] + " - " + classBreaks[i + 1]);
            rules[i].setFilter(filter);
        }

        FeatureTypeStyle fts = sb.createFeatureTypeStyle(inputFeatures.getSchema().getTypeName(), rules);
        Style style = sb.createStyle();
        style.setName(propertyName);
        style.featureTypeStyles().add(fts);
        return style;
    }

    /**
     * count colours spread evenly over the palette, blending neighbouring palette colours.
     */
    Color[] getColors(String colorPalette, int count) {
        String[] hexColors = null;
        // PALETTES alternates names and colour lists, so the loop steps by two and reads the list
        // at i + 1; there is no break, so the scan runs through every name.
        for (int i = 0; i < PALETTES.length; i += 2) {
            if (PALETTES[i].equalsIgnoreCase(colorPalette)) {
                hexColors = PALETTES[i + 1].split(" ");
            }
        }
        // An unknown palette fails before any colour is built.
        if (hexColors == null) {
            throw new IllegalArgumentException("unknown colour palette: " + colorPalette);
        }

        Color[] colors = new Color[count];
        for (int i = 0; i < count; i++) {
            // Spreads count samples from palette index 0 to the last. Nine colours with count 5
            // give 0, 2, 4, 6, 8, exact entries; count 4 gives 0, 2.667, 5.333, 8, which are
            // blends. Count 1 takes the first colour and avoids dividing by zero; count 0 returns
            // an empty array.
            double position = count == 1 ? 0 : (double) i * (hexColors.length - 1) / (count - 1);
            int index = (int) position;
            double weight = position - index;
            Color from = Color.decode("#" + hexColors[index]);
            // At the last position, index is already the final entry and weight is 0, so Math.min
            // keeps the neighbour lookup in range.
            Color to = Color.decode("#" + hexColors[Math.min(index + 1, hexColors.length - 1)]);
            // A linear blend for each channel, rounded. Weight lies in [0, 1), so each channel
            // stays between its two neighbours and within 0..255.
            colors[i] = new Color((int) Math.round(from.getRed() + weight * (to.getRed() - from.getRed())),
                    (int) Math.round(from.getGreen() + weight * (to.getGreen() - from.getGreen())),
                    (int) Math.round(from.getBlue() + weight * (to.getBlue() - from.getBlue())));
        }
        return colors;
    }
}
