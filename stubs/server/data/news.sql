-- Content server stand-in data: news, served as the news file (data/datosActualidad.db).
-- params 'timestamp' (seconds) is what checkServerData answers as timestampNews.

CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO params (key, value) VALUES ('timestamp', '1767225600');

CREATE TABLE noticias (id_noticia INTEGER PRIMARY KEY, titulo TEXT, descrip TEXT, fecha INTEGER, url TEXT,
    orden INTEGER, image BLOB);
INSERT INTO noticias (id_noticia, titulo, descrip, fecha, url, orden, image)
    VALUES (1, 'Nueva senda abierta', 'La senda de las huellas ya se puede recorrer', 1767225600, 'showguide://?guide=1', 1, image_png(320, 200, '1e8449'));
INSERT INTO noticias (id_noticia, titulo, descrip, fecha, url, orden, image)
    VALUES (2, 'Horario de invierno', 'El museo abre de 10 a 14', 1767139200, '', 2, image_png(320, 200, 'ca6f1e'));
