#!/bin/sh
# Rebuilds the SQLite databases shipped in src/main/assets from the SQL next to them:
# datosAplicacion.db, datosProyectos.db and initDatosActualidad.db (DatabaseManager copies them
# on first use). Needs the sqlite3 command.
set -e
cd "$(dirname "$0")/../src/main/assets"
for sql in datosAplicacion datosProyectos initDatosActualidad; do
  rm -f "$sql.db"
  sqlite3 "$sql.db" < "$sql.sql"
done
