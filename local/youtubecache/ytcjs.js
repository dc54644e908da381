// The links of the cache manager page (/cache_youtube/): ytcutiljs(link, 'rm', id) removes a cache and
// takes its row away; ytcutiljs(link, 'mv', id) moves a cache to the folder that the user names
// (empty: the top folder).
function ytcutiljs(link, command, id) {
	if (command == 'rm') {
		ytcrequest('ajax_rm?' + id, function(text) {
			var row = link.parentNode.parentNode;
			row.parentNode.removeChild(row);
		});
	} else if (command == 'mv') {
		var folder = prompt('folder (empty: top)', '');
		if (folder != null) {
			ytcrequest('ajax_move?' + id + '&' + encodeURIComponent(folder), function(text) {
				location.reload();
			});
		}
	}
}

// Asks the manager for path and calls done when it answers OK; other answers are shown.
function ytcrequest(path, done) {
	var request = new XMLHttpRequest();
	request.open('GET', '/cache_youtube/' + path, true);
	request.onreadystatechange = function() {
		if (request.readyState == 4) {
			if (request.responseText.indexOf('OK') == 0) {
				done(request.responseText);
			} else {
				alert(path + ': ' + request.responseText);
			}
		}
	};
	request.send(null);
}
