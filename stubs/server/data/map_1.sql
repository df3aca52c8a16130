-- Content server stand-in data: map archive 1 (guide 1), served as .map/datosCarto1.db. Tiles are
-- 256 px PNGs made by the stand-in (tile_png(zoom, x, y)), keyed as DatabaseTileSource reads them:
-- tileKey = zoom << 56 | x << 28 | y, for zoom levels 0 to 2.

CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO params (key, value) VALUES ('map', '1');
INSERT INTO params (key, value) VALUES ('area', '<xml><area x="0" y="0" w="512" h="512"/></xml>');

CREATE TABLE tiles (tileKey INTEGER PRIMARY KEY, image BLOB);
WITH RECURSIVE
    z(zoom) AS (SELECT 0 UNION ALL SELECT zoom + 1 FROM z WHERE zoom < 2),
    n(i) AS (SELECT 0 UNION ALL SELECT i + 1 FROM n WHERE i < 3)
INSERT INTO tiles (tileKey, image)
    SELECT (z.zoom << 56) | (x.i << 28) | y.i, tile_png(z.zoom, x.i, y.i)
    FROM z, n AS x, n AS y WHERE x.i < (1 << z.zoom) AND y.i < (1 << z.zoom);
