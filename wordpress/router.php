<?php
// Router for PHP's built-in web server: uploaded files come from WP_CONTENT_DIR, everything else
// goes to WordPress as usual.
$path = parse_url($_SERVER['REQUEST_URI'], PHP_URL_PATH);
if (strpos($path, '/wp-content/') === 0) {
    $file = getenv('WP_CONTENT_DIR') . substr($path, strlen('/wp-content'));
    if (strpos($path, '..') === false && is_file($file)) {
        header('Content-Type: ' . mime_content_type($file));
        readfile($file);
        return true;
    }
}
return false;
